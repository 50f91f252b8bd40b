/*
 * Adapts one stored delegate object to many unrelated callback, provider and listener interfaces.
 * Constructors record an int kind and then store a given object, create one (a set, a counter, a
 * thread pool or a main-looper Handler) or leave delegate null. Most methods cast delegate to the
 * type they need and forward the call, so an instance only works for the methods that match what
 * it was built with, and other calls fail at the cast. The kind changes what d_4 and get return,
 * and getInstance lazily creates one shared instance without a delegate.
 */
package ee.talteza.capacitor_updater;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import coordinatorlayout.CoordinatorLayout;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.widget.MenuItemHoverListener;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.work.impl.WorkDatabase;

import fragment.FragmentManager;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.ICancelToken;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;

import core.Outcome;

import location.LocationClient;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;

import appcompat.MenuHoverAction;

import n.w0_2;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.flow.Flow;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public class ProviderDelegate
    implements
        webkit.WebViewProviderFactory,
        ActivityResultCallback,
        Factory,
        RemoteCall,
        listeners.ListenerNotifier,
        MenuPresenter.Callback,
        l5.c_2,
        MenuItemHoverListener,
        w0_2,
        reactive.Subscriber,
        datastore.DataStore,
        OnApplyWindowInsetsListener {

    /**
     * Untyped on purpose of the casts below: each method decides its type, so the object stored
     * here must match the interface method that will be called.
     */
    public Object delegate;
    /**
     * Shared instance made by getInstance; it has kind 0 and a null delegate.
     */
    public static ProviderDelegate instance;
    /**
     * Picks what the int-only constructor creates and which branch d_4 and get take.
     */
    public final int kind;

    public ProviderDelegate(final int kind, final Object delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    /**
     * Kind 18 gets an empty LinkedHashSet and kind 24 an AtomicInteger at 0. Every other kind gets
     * an asynchronous Handler on the main looper.
     */
    public ProviderDelegate(final int kind) {
        this.kind = kind;
        switch (kind) {
            case 18:
                this.delegate = new LinkedHashSet();
                break;
            case 24:
                this.delegate = new AtomicInteger(0);
                break;
            default:
                // Messages from an asynchronous Handler are not held back by synchronization
                // barriers in the main looper's queue.
                Looper mainLooper = Looper.getMainLooper();
                Handler handler;
                // API 28 and later take this branch through Handler.createAsync, so no reflection is
                // needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    handler = Handler.createAsync(mainLooper);
                } else {
                    // Before API 28 the async Handler constructor is hidden, so it is reached by reflection
                    try {
                        handler = (Handler) Handler.class
                            .getDeclaredConstructor(new Class[] { Looper.class, Handler.Callback.class, boolean.class })
                            .newInstance(mainLooper, null, Boolean.TRUE);
                    } catch (InvocationTargetException e) {
                        // The constructor itself threw: unchecked exceptions and errors are
                        // rethrown as they are, and checked ones are wrapped in a
                        // RuntimeException.
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException) {
                            throw ((RuntimeException) cause);
                        }
                        if (cause instanceof Error) {
                            throw ((Error) cause);
                        }
                        throw new RuntimeException(cause);
                    } catch (IllegalAccessException | InstantiationException | NoSuchMethodException e) {
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e);
                        handler = new Handler(mainLooper);
                    }
                }
                this.delegate = handler;
                break;
        }
    }

    /**
     * Stores only the kind and leaves delegate null; getInstance uses this with kind 0.
     */
    public ProviderDelegate(int kind, boolean flag) {
        this.kind = kind;
    }

    /**
     * With no core threads, no upper limit and a SynchronousQueue, each task is handed straight to
     * an idle thread or a new one and never waits in a queue. Threads idle for 60 seconds end, so
     * an unused pool holds no threads.
     */
    public ProviderDelegate(ThreadFactory factory) {
        this.kind = 13;
        this.delegate =
            new ThreadPoolExecutor(
                0,
                Integer.MAX_VALUE,
                60L,
                TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                factory
            );
    }

    /**
     * Calls on the Subscriber interface go to the given subscriber, stored as delegate under kind
     * 26.
     */
    public ProviderDelegate(reactive.Subscriber subscriber, reactive.Source source) {
        this.kind = 26;
        this.delegate = subscriber;
    }

    public ProviderDelegate(WorkDatabase workDatabase) {
        this.kind = 19;
        // A null workDatabase throws here, before anything is stored.
        Intrinsics.checkNotNullParameter(workDatabase, "workDatabase");
        this.delegate = workDatabase;
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized ProviderDelegate getInstance() {
        if (ProviderDelegate.instance == null) {
            ProviderDelegate.instance = new ProviderDelegate(0, false);
        }
        return instance;
    }

    /**
     * Receives a Unit from upstream and answers the wrapped subscriber with either onSuccess(-1)
     * or onError.
     */
    @Override
    public void onSuccess(final Object o) {
        // `result` stays -1 unless the check throws. A Result.Failure is not passed on as a value,
        // and its exception goes to onError instead.
        Object result = -1;
        final reactive.Subscriber subscriber = (reactive.Subscriber) this.delegate;
        try {
            // The cast sits inside the try as well, so a null or a non-Unit argument is turned
            // into a failure instead of escaping.
            Intrinsics.checkNotNullParameter((Unit) o, "it");
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        if (!(result instanceof Result.Failure)) {
            subscriber.onSuccess(result);
        }
        final Throwable error = Outcome.exceptionOf(result);
        if (error != null) {
            subscriber.onError(error);
        }
    }

    /**
     * Asks for the current location described by the stored request and settles taskSource with
     * the outcome. Three paths are tried in order: a remote call if the service reports
     * location_updates_with_callback at version 1 or higher, a remote call if it reports
     * get_current_location at version 2 or higher, and otherwise a local location-updates request.
     * A null feature array skips both remote paths.
     */
    @Override
    public void accept(final Object o, final Object o2) {
        final k4.j taskSource = (k4.j) o2;
        final LocationClient client = (LocationClient) o;
        final location.CurrentLocationRequest request = (location.CurrentLocationRequest) this.delegate;
        final Feature[] features = client.getAvailableFeatures();
        Feature currentLocationFeature = null;
        // Stays 0 until the throttle behavior passes the check near the end; a zero there throws.
        int valid = 0;
        if (features != null) {
            int index = 0;
            Feature callbackFeature;
            // Linear search by feature name; callbackFeature ends as null when no entry matches.
            while (true) {
                if (index >= features.length) {
                    callbackFeature = null;
                    break;
                }
                callbackFeature = features[index];
                if ("location_updates_with_callback".equals(callbackFeature.getName())) {
                    break;
                }
                index++;
            }
            if (callbackFeature != null && callbackFeature.getVersion() >= 1L) {
                final location.BinderProxy service = (location.LocationServiceProxy) client.getService();
                final d4.f_2 callback = new d4.f_2(1, taskSource);
                final d4.n_2 registration = new d4.n_2(4, null, callback, null, null);
                // A Parcel is read by position, so the request must be written before the
                // registration, in the order the receiving side reads them.
                final Parcel data = service.obtainData();
                location.Parcels.write(data, request);
                location.Parcels.write(data, registration);
                // Sent with transaction code 92; the reply Parcel carries a binder that may be
                // null.
                final Parcel reply = service.transact(data, 92);
                final IBinder strongBinder = reply.readStrongBinder();
                if (strongBinder != null) {
                    final IInterface queryLocalInterface = strongBinder.queryLocalInterface("com.google.android.gms.common.internal.ICancelToken");
                    if (queryLocalInterface instanceof ICancelToken) {
                        ICancelToken cancelToken = (ICancelToken) queryLocalInterface;
                    }
                }
                // The reply is recycled before returning, so it must not be read after this point.
                reply.recycle();
                return;
            }
        }
        // The feature list is fetched again for the second check, and the search stops at the
        // first get_current_location entry.
        final Feature[] currentFeatures = client.getAvailableFeatures();
        if (currentFeatures != null) {
            for (int i = 0; i < currentFeatures.length; i++) {
                final Feature feature = currentFeatures[i];
                if ("get_current_location".equals(feature.getName())) {
                    currentLocationFeature = feature;
                    break;
                }
            }
            if (currentLocationFeature != null && currentLocationFeature.getVersion() >= 2L) {
                final location.BinderProxy service = (location.LocationServiceProxy) client.getService();
                final d4.f_2 callback = new d4.f_2(1, taskSource);
                final Parcel data = service.obtainData();
                location.Parcels.write(data, request);
                // Here the callback is written directly as a binder after the request, with no
                // registration object, and the call uses transaction code 87.
                data.writeStrongBinder(callback);
                final Parcel reply = service.transact(data, 87);
                final IBinder strongBinder = reply.readStrongBinder();
                if (strongBinder != null) {
                    final IInterface queryLocalInterface = strongBinder.queryLocalInterface("com.google.android.gms.common.internal.ICancelToken");
                    if (queryLocalInterface instanceof ICancelToken) {
                        ICancelToken cancelToken = (ICancelToken) queryLocalInterface;
                    }
                }
                reply.recycle();
                return;
            }
        }
        // Neither remote feature is available: fall back to a single update request
        final d4.g_2 listenerTarget = new d4.g_2(client, taskSource);
        final r3.k holder = new r3.k(listenerTarget);
        // Throws a NullPointerException, before any listener is registered, if holder's c field is
        // null.
        Objects.requireNonNull((r3.i_2) holder.c);
        final k2.e_2 listener = new k2.e_2(holder, taskSource);
        final k4.j updatesSource = new k4.j();
        // Starts from the request's priority with a zero interval and a zero minimum update
        // interval, then copies duration, granularity, maximum update age, bypass, throttle
        // behavior and work source from the request.
        final location.LocationRequestBuilder builder = new location.LocationRequestBuilder(request.priority, 0L);
        builder.setMinUpdateIntervalMillis(0L);
        final long duration = request.durationMillis;
        // request.durationMillis must be positive before it is used as the duration; zero or a negative value
        // stops here with the given message.
        Preconditions.checkArgument(duration > 0L, "durationMillis must be greater than 0");
        builder.durationMillis = duration;
        builder.setGranularity(request.granularity);
        builder.setMaxUpdateAgeMillis(request.maxUpdateAgeMillis);
        builder.bypass = request.bypass;
        final int behavior = request.throttleBehavior;
        int behaviorArg;
        // Throttle behaviors 0, 1 and 2 set valid to 1 and every other value leaves it 0. For
        // example, behavior 5 keeps valid at 0 and behaviorArg at 5, so the exception reads
        // "throttle behavior 5 must be a ThrottleBehavior.THROTTLE_* constant".
        if (behavior != 0 && behavior != 1) {
            behaviorArg = 2;
            if (behavior == 2) {
                valid = 1;
            } else {
                behaviorArg = behavior;
            }
        } else {
            valid = 1;
            behaviorArg = behavior;
        }
        final Object[] formatArgs = { behaviorArg };
        if (valid == 0) {
            throw new IllegalArgumentException(String.format("throttle behavior %d must be a ThrottleBehavior.THROTTLE_* constant", formatArgs));
        }
        builder.throttleBehavior = behavior;
        // Set to true whatever the request holds.
        builder.waitForAccurateLocation = true;
        builder.workSource = request.workSource;
        // Registers the listener with the built request, and updatesSource is then given an action
        // that also holds taskSource.
        client.requestLocationUpdates(listener, builder.build(), updatesSource);
        updatesSource.a.h(new a2.k(9, taskSource));
    }

    @Override
    public void onCloseMenu(final MenuBuilder menu, final boolean allMenusAreClosing) {
        ((appcompat.AppCompatDelegateImpl) this.delegate).checkCloseActionMenu(menu);
    }

    @Override
    public void onSubscribe(final reactive.Subscription value) {
        ((reactive.Subscriber) this.delegate).onSubscribe(value);
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(final WebView webView) {
        // The factory returns an untyped provider object, and castToSuppLibClass exposes it through
        // the boundary interface.
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(
            WebViewProviderBoundaryInterface.class,
            ((WebViewProviderFactoryBoundaryInterface) this.delegate).createWebView(webView)
        );
    }

    @Override
    public Object d_4() {
        // Kind 15 unwraps two levels: delegate is another ProviderDelegate whose own delegate is a
        // b3.k, and its field a is wrapped in a new k5.d_2. Every other kind reads field a from
        // delegate directly.
        switch (this.kind) {
            case 15:
                return new k5.d_2(
                    ((b3.k) ((ProviderDelegate) this.delegate).delegate).a
                );
            default:
                return ((b3.k) this.delegate).a;
        }
    }

    @Override
    public void onItemHoverEnter(final MenuBuilder menu, final MenuItem item) {
        final appcompat.CascadingMenuPopup popup = (appcompat.CascadingMenuPopup) this.delegate;
        // A null token removes every pending callback, so only the action for the newest hover can
        // still run.
        popup.subMenuHoverHandler.removeCallbacksAndMessages(null);
        final ArrayList items = popup.showingMenus;
        // Finds the position of the hovered menu among the showing menus; a menu that is not
        // showing gets no action posted. With showing menus [A, B], hovering in A passes B, and
        // hovering in B passes null.
        for (int size = items.size(), j = 0; j < size; ++j) {
            if (menu == ((appcompat.CascadingMenuInfo) items.get(j)).menu) {
                if (j != -1) {
                    final int n = j + 1;
                    appcompat.CascadingMenuInfo value;
                    if (n < items.size()) {
                        value = (appcompat.CascadingMenuInfo) items.get(n);
                    }
                    else {
                        value = null;
                    }
                    // The post runs 200 ms later with `menu` as its token, so onItemHoverExit can
                    // cancel it.
                    // `value` is the entry after `menu`, or null when `menu` is last.
                    popup.subMenuHoverHandler.postAtTime(new MenuHoverAction(this, value, item, menu), menu, SystemClock.uptimeMillis() + 200L);
                }
                return;
            }
        }
    }

    @Override
    public String[] getWebViewFeatures() {
        return ((WebViewProviderFactoryBoundaryInterface) this.delegate).getSupportedFeatures();
    }

    /**
     * Turns the permission launcher's map of permission to granted flag into the arrays that
     * Fragment.onRequestPermissionsResult expects.
     */
    @Override
    public void onActivityResult(final Object o) {
        final Map map = (Map) o;
        final FragmentManager fragmentManager = (FragmentManager) this.delegate;
        // permissions[i] is paired with grantResults[i], which relies on the map giving its keys
        // and its values in the same order.
        final String[] permissions = (String[]) map.keySet().toArray(new String[0]);
        final ArrayList granted = new ArrayList(map.values());
        final int[] grantResults = new int[granted.size()];
        for (int i = 0; i < granted.size(); ++i) {
            // True becomes PERMISSION_GRANTED (0) and false becomes PERMISSION_DENIED (-1); for
            // example, {CAMERA=true, RECORD_AUDIO=false} gives [0, -1].
            grantResults[i] = ((Boolean) granted.get(i)).booleanValue() ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Results go to the fragment of the oldest pending request. An empty queue, or a fragment
        // that is no longer known, is only logged.
        final fragment.LaunchedFragmentInfo permissionRequest = (fragment.LaunchedFragmentInfo) fragmentManager.launchedFragments.pollFirst();
        if (permissionRequest != null) {
            final String who = permissionRequest.who;
            final androidx.fragment.app.Fragment fragment = fragmentManager.fragmentStore.findFragmentByWho(who);
            if (fragment == null) {
                Log.w("FragmentManager", "Permission request result delivered for unknown Fragment " + who);
            } else {
                fragment.onRequestPermissionsResult(permissionRequest.requestCode, permissions, grantResults);
            }
            return;
        }
        Log.w("FragmentManager", "No permissions were requested for " + this);
    }

    @Override
    public Object get() {
        switch (this.kind) {
            // Kind 5 expects delegate to be another ProviderDelegate holding a Context, and builds
            // a new a6.i_2 on each call.
            case 5:
                final Context context = (Context) ((ProviderDelegate) this.delegate).delegate;
                return new a6.i_2(context, new p3.h_2(), new e5.f_2(), 4);
            // Kind 6 returns the stored object itself.
            case 6:
                return this.delegate;
            default:
                // Every other kind expects a Provider of Context and returns that context's
                // package name.
                String packageName = ((Context)((Provider) delegate).get()).getPackageName();

                // A null package name is refused with the message used for non-null provider
                // methods, so callers never receive null.
                if (packageName == null) {
                    throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
                }

                return packageName;
        }
    }

    @Override
    public Flow getData() {
        return ((datastore.DataStore) this.delegate).getData();
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(
            StaticsBoundaryInterface.class,
            ((WebViewProviderFactoryBoundaryInterface) this.delegate).getStatics());
    }

    @Override
    public void h(final int n) {
    }

    @Override
    public Object updateData(final Function2 transform, final Continuation continuation) {
        // The transform is wrapped in an UpdateTransform before being passed on; the continuation
        // and the return value pass through unchanged.
        return ((datastore.DataStore) this.delegate).updateData(new datastore.UpdateTransform(transform, null, 0), continuation);
    }

    /**
     * Each listener notified through here receives the same stored LocationAvailability.
     */
    @Override
    public void notifyListener(final Object o) {
        ((LocationCallback) o).onLocationAvailability((LocationAvailability) this.delegate);
    }

    @Override
    public boolean onOpenSubMenu(final MenuBuilder menu) {
        // The window's callback is told that the action bar menu opened only if one is set; true
        // is returned either way.
        final Window.Callback callback = ((appcompat.AppCompatDelegateImpl) this.delegate).window.getCallback();
        if (callback != null) {
            callback.onMenuOpened(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR, menu);
        }
        return true;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(final View view, final WindowInsetsCompat insets) {
        final CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.delegate;
        // Nothing is relaid out unless the insets changed. willNotDraw is set only when the top
        // system window inset is not positive and there is no background. The insets are returned
        // as they came in.
        if (!Objects.equals(coordinatorLayout.lastInsets, insets)) {
            coordinatorLayout.lastInsets = insets;
            // With a top inset of 24 the status bar background is drawn; with 0 and no background
            // the layout is marked willNotDraw.
            final boolean hasInsets = insets.getSystemWindowInsetTop() > 0;
            coordinatorLayout.drawStatusBarBackground = hasInsets;
            coordinatorLayout.setWillNotDraw(!hasInsets && coordinatorLayout.getBackground() == null);
            if (!insets.isConsumed()) {
                for (int i = 0, childCount = coordinatorLayout.getChildCount(); i < childCount; ++i) {
                    final View child = coordinatorLayout.getChildAt(i);
                    if (child.getFitsSystemWindows() && ((CoordinatorLayout.LayoutParams) child.getLayoutParams()).behavior != null && insets.isConsumed()) {
                        break;
                    }
                }
            }
            coordinatorLayout.requestLayout();
        }
        return insets;
    }

    @Override
    public void m(final int n) {
    }

    /**
     * Removes only the actions posted with this menu as their token, which cancels the delayed
     * submenu action queued by onItemHoverEnter for it.
     */
    @Override
    public void onItemHoverExit(final MenuBuilder menu, final MenuItem menuItem) {
        ((appcompat.CascadingMenuPopup) this.delegate).subMenuHoverHandler.removeCallbacksAndMessages(menu);
    }

    @Override
    public void o(final int i, final float v) {
    }

    @Override
    public void onError(final Throwable t) {
        // A null throwable fails here and is never passed to the subscriber.
        Intrinsics.checkNotNullParameter(t, "e");
        ((reactive.Subscriber) this.delegate).onError(t);
    }

    /**
     * Values that are already e5.j are returned unchanged; any other value is wrapped with the
     * negated result of the delegate's f(). For example, if f() returns 3, the value is wrapped
     * with -3.
     */
    public e5.d_2 wrap(final e5.d_2 value) {
        if (value instanceof e5.j) {
            return value;
        }
        return new e5.b_2(-((e5.i_2) this.delegate).f(), value);
    }

    /**
     * Settles the pending JavaScript prompt exactly once: confirm passes value on, and cancel
     * drops it.
     */
    public void resolvePrompt(final String value, final boolean confirm) {
        final JsPromptResult jsPromptResult = (JsPromptResult) this.delegate;
        if (confirm) {
            jsPromptResult.confirm(value);
        }
        else {
            jsPromptResult.cancel();
        }
    }

    public void hideKeyboard() {
        final View view = (View) this.delegate;
        // A null delegate makes this a no-op; otherwise the keyboard is hidden for the view's
        // window token with flags 0.
        if (view != null) {
            ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void focusView() {
        final View view = (View) this.delegate;
        if (view != null) {
            View focused;
            // A text editor, or a view in edit mode, takes focus itself; any other view defers to
            // whichever view in its hierarchy already has focus.
            if (view.isInEditMode() || view.onCheckIsTextEditor()) {
                view.requestFocus();
                focused = view;
            }
            else {
                focused = view.getRootView().findFocus();
            }
            View target;
            // With nothing focused, the content root of the window is the target.
            if ((target = focused) == null) {
                target = view.getRootView().findViewById(android.R.id.content);
            }
            // Work is posted only while the target's window has focus, so nothing runs for a
            // window in the background.
            if (target != null && target.hasWindowFocus()) {
                target.post(new androidx.lifecycle.h0_2(9, target));
            }
        }
    }
}
