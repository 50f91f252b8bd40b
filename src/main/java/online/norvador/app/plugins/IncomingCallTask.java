package online.norvador.app.plugins;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Objects;
import java.util.WeakHashMap;

import app.callui.ActivityLockscreenFlags;
import app.callui.IgnoreBackCallback;
import app.callui.InsetsPaddingListener;
import app.dispatch.CallTimeoutRunnable;
import app.dispatch.WindowDecorHelper;
import contextcompat.ReceiverRegistrar;
import displaycompat.DisplayCutoutHelper;
import online.norvador.app.IncomingCallActivity;
import online.norvador.app.R;
import viewcompat.InsetsControllerImpl;
import viewcompat.InsetsControllerV26;
import viewcompat.InsetsControllerV35;
import viewcompat.InsetsListenerCompat;
import viewcompat.InsetsRequestCompat;
import viewcompat.ViewCompatHelper;
import viewsupport.HandlerExecutor;
import windowcontrol.InsetsController;

/**
 * One runnable per incoming-call action. Kind 0 clears pending call state, kind 1 sets up the
 * activity, and any other value declines.
 */
public final class IncomingCallTask implements Runnable {
    public final IncomingCallActivity activity;
    public final int kind;

    public IncomingCallTask(IncomingCallActivity incomingCallActivity, int kind) {
        this.kind = kind;
        this.activity = incomingCallActivity;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            case 0: {
                String logTag = NorvaDorFirebaseMessagingService.logTag;
                CallRingingService.stopRingingService(this.activity);
                // The pending timeout is removed from the handler before the field is cleared, so
                // it cannot fire after the call has been handled.
                CallTimeoutRunnable pendingSession = NorvaDorFirebaseMessagingService.pendingSession;
                if(pendingSession != null) {
                    NorvaDorFirebaseMessagingService.mainHandler.removeCallbacks(pendingSession);
                    NorvaDorFirebaseMessagingService.pendingSession = null;
                }

                ((NotificationManager)this.activity.getSystemService("notification")).cancel(1001);
                Log.i("NorvaDorFCM", "\ud83d\udd14 Call notification cancelled");
                // Clears every key in the NorvaDorCalls preferences, not just this call's entries.
                this.activity.getSharedPreferences("NorvaDorCalls", 0).edit().clear().apply();
                return;
            }
            case 1: {
                int instanceCount = IncomingCallActivity.instanceCount;
                Log.i("IncomingCallActivity", "\ud83d\udcde \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                this.activity.i().a(this.activity, new IgnoreBackCallback(true));
                Log.i("IncomingCallActivity", "\ud83d\udcde IncomingCallActivity CREATED");
                Log.i("IncomingCallActivity", "\ud83d\udcde \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                KeyguardManager keyguardManager = (KeyguardManager)this.activity.getSystemService("keyguard");
                // With no keyguard service, deviceLocked keeps whatever value it already had.
                if(keyguardManager != null) {
                    this.activity.deviceLocked = keyguardManager.isDeviceLocked();
                }

                Log.i("IncomingCallActivity", "\ud83d\udd13 Device was locked at start: " + this.activity.deviceLocked);
                int sdkInt = Build.VERSION.SDK_INT;
                // On API 27 and above the activity methods are called as well. The window flags
                // below are added on every level.
                if(sdkInt >= 27) {
                    ActivityLockscreenFlags.showWhenLocked(this.activity);
                    ActivityLockscreenFlags.turnScreenOn(this.activity);
                }

                this.activity.getWindow().addFlags(2621569);
                Log.i("IncomingCallActivity", "\ud83d\udcf1 Lockscreen flags set (without dismiss keyguard)");
                Intent intent = this.activity.getIntent();
                this.activity.callId = intent.getStringExtra("call_id");
                this.activity.callerId = intent.getStringExtra("caller_id");
                this.activity.callerName = intent.getStringExtra("caller_name");
                this.activity.callType = intent.getStringExtra("call_type");
                String action = intent.getStringExtra("action");
                // Registered before the answer shortcut, so the receiver exists and the flag is
                // true even on the early-return path.
                ReceiverRegistrar.registerReceiver(this.activity, this.activity.callFinishedReceiver, new IntentFilter("online.norvador.app.CALL_FINISHED"), 4);
                this.activity.receiverRegistered = true;
                ee.talteza.capacitor_updater.c0_2 updaterLocale = PushInstallationHelper.createUpdaterLocale(this.activity);
                this.activity.callerName = updaterLocale.b(this.activity.callerName);
                // Null or empty call types fall back to "audio".
                if(this.activity.callType == null || this.activity.callType.isEmpty()) {
                    this.activity.callType = "audio";
                }

                Log.i("IncomingCallActivity", "\ud83d\udcde Incoming call metadata received");
                Log.i("IncomingCallActivity", "\ud83d\udcde Type: " + this.activity.callType);
                Log.i("IncomingCallActivity", "\ud83d\udcde Action: " + action);
                // Auto-answer returns before any layout, insets or UI binding is done, so none of
                // that runs on this path.
                if("answer".equals(action)) {
                    Log.i("IncomingCallActivity", "\ud83d\udcde Auto-answering call");
                    this.activity.answerCall();
                    return;
                }

                Window window = this.activity.getWindow();
                Objects.requireNonNull(window);
                window.getDecorView();
                WindowDecorHelper.setDecorFitsSystemWindows(window, false);
                window.setStatusBarColor(0);
                window.setNavigationBarColor(0);
                if(sdkInt >= 28) {
                    // Cutout mode is 1 below API 30 and 3 from API 30 on. The attributes are only
                    // rewritten when the mode actually changes.
                    int cutoutMode = sdkInt < 30 ? 1 : 3;
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    if(layoutParams.layoutInDisplayCutoutMode != cutoutMode) {
                        DisplayCutoutHelper.setLayoutInDisplayCutoutMode(layoutParams, cutoutMode);
                        window.setAttributes(layoutParams);
                    }
                }

                if(sdkInt >= 29) {
                    androidx.lifecycle.m0_2.s(window);
                    androidx.lifecycle.m0_2.x(window);
                }

                this.activity.setContentView(R.layout.activity_incoming_call);
                View rootView = this.activity.findViewById(R.id.incoming_call_root);
                // The listener receives the root view's padding as laid out, before any insets are
                // applied.
                InsetsPaddingListener insetsPaddingListener = new InsetsPaddingListener(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), rootView.getPaddingBottom());
                WeakHashMap viewMap = ViewCompatHelper.viewMap;
                InsetsListenerCompat.setOnApplyWindowInsetsListener(rootView, insetsPaddingListener);
                Window controllerWindow = this.activity.getWindow();
                HandlerExecutor handlerExecutor = new HandlerExecutor(rootView);
                int apiLevel = Build.VERSION.SDK_INT;
                InsetsController insetsController;
                // The controller is chosen by API level: 35 and up, 30 to 34, 26 to 29, and older.
                // The last argument is 1 from API 30 on and 0 below.
                if(apiLevel >= 35) {
                    insetsController = new InsetsControllerV35(controllerWindow, handlerExecutor, 1);
                } else if(apiLevel >= 30) {
                    insetsController = new InsetsControllerImpl(controllerWindow, handlerExecutor, 1);
                } else if(apiLevel >= 26) {
                    insetsController = new InsetsControllerV26(controllerWindow, handlerExecutor, 0);
                } else {
                    insetsController = new InsetsControllerImpl(controllerWindow, handlerExecutor, 0);
                }
                insetsController.setLightStatusBars(false);
                insetsController.setLightNavigationBars(false);
                insetsController.setSystemBarsBehavior(1);
                // Requested after the listener is set, so the first insets pass goes through it.
                InsetsRequestCompat.requestApplyInsets(rootView);
                // Binding uses the same locale helper that rewrote callerName above.
                this.activity.bindCallUi(updaterLocale);
                return;
            }
            default: {
                int instanceCount = IncomingCallActivity.instanceCount;
                Log.i("IncomingCallActivity", "\u274c \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                Log.i("IncomingCallActivity", "\u274c DECLINE button pressed");
                Log.i("IncomingCallActivity", "\u274c \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                // A false return means a stale decline. It is only logged, and the activity
                // finishes either way.
                if(!NorvaDorFirebaseMessagingService.handleDecline(this.activity, this.activity.callId, this.activity.callerId, this.activity.callerName)) {
                    Log.w("IncomingCallActivity", "\u23ed\ufe0f Stale decline action ignored");
                }

                this.activity.finish();
            }
        }
    }
}
