/*
 * Runs one of twenty-one small tasks, chosen by the integer kind given at construction, against a
 * single target object cast to the type that kind expects. One instance can be posted to any
 * executor or handler, and run() sends control to the branch for its kind. Most branches make one
 * call or toggle one flag and then return. Kind 7 drains a job queue in a loop, kind 9 refreshes
 * database table invalidation, and kind 13 drives edge auto-scrolling by re-posting itself each
 * animation frame until it stops.
 */
package ee.talteza.capacitor_updater;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.TaskCompletionSource;

import widget.ActionMenuView;
import widget.SearchView;
import widget.Toolbar;

import api.ClientConnection;
import api.ClientSession;

import bottomsheet.SettleTracker;

import bridge.EngineDelegate;

import builders.IdSetBuilder;

import kotlin.collections.EmptySet;

import bottomsheet.BottomSheetBehavior;

import concurrent.Job;
import concurrent.JobQueue;
import concurrent.JobRunner;

import drag.DragHelper;

import fragment.DialogHostFragment;
import fragment.HostFragment;
import fragment.FragmentManager;

import kotlin.io.CloseableKt;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;

import logging.JobLog;

import bridge.NativeToJsMessageQueue;
import bridge.SystemWebViewEngine;

import room.InvalidationMonitor;
import room.ObserverWrapper;

import scroll.EdgeAutoScroller;
import scroll.ScrollAnimator;

import sets.SetUtils;

import stats.TimedWakeLock;

import tasks.CancelListenerEntry;

import widget.DropDownListView;
import widget.OverflowMenuPresenter;

public final class DispatchRunnable implements Runnable {

    /**
     * The object the task acts on; its runtime type must match what the branch for taskKind casts
     * it to, or run throws ClassCastException.
     */
    public final Object target;
    /**
     * Selects the branch in run: 0 to 19 each have their own case, and any other value falls
     * through to the default online-events bridge branch.
     */
    public final int taskKind;

    public DispatchRunnable(int kind, Object target) {
        this.taskKind = kind;
        this.target = target;
    }

    // Collects the invalidated table ids under the read lock, then notifies the observers.
    private final void refreshInvalidation() {
        // The database read lock is held while ids are collected and released in the finally
        // block, so observers are notified afterwards without holding it.
        Lock lock = ((InvalidationMonitor) this.target).database.readWriteLock.readLock();
        lock.lock();
        // Starts empty so that early returns and caught errors end with no observer being
        // notified; returns inside the try still pass through the finally unlock.
        Set tablesToRefresh = EmptySet.INSTANCE;
        try {
            try {
                if (!((InvalidationMonitor) this.target).ensureInitialized()) {
                    return;
                }
                // Atomically clears the pending flag so a single refresh request is handled by one
                // run; if the flag was already false there is nothing to do.
                if (!((InvalidationMonitor) this.target).pendingRefresh.compareAndSet(true, false)) {
                    return;
                }
                // When a transaction is already open on the writable database, collection is
                // skipped and the set stays empty; otherwise the query and the cleanup statement
                // run inside one transaction of their own.
                if (!((InvalidationMonitor) this.target).database.getOpenHelper().getWritableDatabase().inTransaction()) {
                    SupportSQLiteDatabase writableDb = ((InvalidationMonitor) this.target).database.getOpenHelper().getWritableDatabase();
                    writableDb.beginTransaction();
                    try {
                        tablesToRefresh = collectInvalidatedTableIds();
                        writableDb.setTransactionSuccessful();
                    } finally {
                        writableDb.endTransaction();
                    }
                }
            } catch (IllegalStateException e) {
                Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e);
                tablesToRefresh = EmptySet.INSTANCE;
            } catch (SQLiteException e2) {
                Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e2);
                tablesToRefresh = EmptySet.INSTANCE;
            }
        } finally {
            lock.unlock();
        }
        if (!tablesToRefresh.isEmpty()) {
            InvalidationMonitor tracker = (InvalidationMonitor) this.target;
            // Iteration holds the observers monitor, and every wrapper receives the same full set
            // of ids and picks out its own tables.
            synchronized (tracker.observers) {
                Iterator it = tracker.observers.iterator();
                while (it.hasNext()) {
                    ((ObserverWrapper) ((Map.Entry) it.next()).getValue()).notifyByTableIds(tablesToRefresh);
                }
            }
        }
    }

    /**
     * Reads every modification-log row flagged invalidated = 1, takes the first column as a table
     * id, and runs the tracker's cleanup statement only when at least one id was found; it must
     * run inside the transaction that refreshInvalidation opens.
     */
    public IdSetBuilder collectInvalidatedTableIds() {
        InvalidationMonitor tracker = (InvalidationMonitor) this.target;
        IdSetBuilder tableIds = new IdSetBuilder();
        SimpleSQLiteQuery query = new SimpleSQLiteQuery("SELECT * FROM room_table_modification_log WHERE invalidated = 1;");
        Cursor cursor = tracker.database.query(query);
        try {
            while (cursor.moveToNext()) {
                // For example, two flagged rows whose first column holds 3 and 5 give the id set
                // {3, 5}.
                tableIds.add(Integer.valueOf(cursor.getInt(0)));
            }
        } catch (Throwable th) {
            CloseableKt.closeFinally(cursor, th);
            throw th;
        }
        cursor.close();
        tableIds = SetUtils.build(tableIds);
        // An empty result skips the cleanup statement entirely; a non-empty one requires
        // cleanupStatement to be set or an IllegalStateException is thrown.
        if (!tableIds.backing.isEmpty()) {
            if (((InvalidationMonitor) this.target).cleanupStatement == null) {
                throw new IllegalStateException("Required value was null.");
            }
            SupportSQLiteStatement statement = ((InvalidationMonitor) this.target).cleanupStatement;
            if (statement == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            statement.execute();
            return tableIds;
        }
        return tableIds;
    }

    @Override
    public final void run() {
        switch (this.taskKind) {
            case 0:
                {
                    // Blocks the calling thread for the app-ready timeout, then calls
                    // checkAppReady and finishAppReadyCheck in that order; an interruption only
                    // logs and skips both calls.
                    CapacitorUpdaterPlugin plugin = (CapacitorUpdaterPlugin) this.target;
                    try {
                        CapacitorUpdaterPlugin.getLogger(plugin)
                                .info("Wait for " + CapacitorUpdaterPlugin.getAppReadyTimeout(plugin) + "ms, then check for notifyAppReady");
                        // The timeout is treated as milliseconds and narrowed to int, so a value
                        // of 10000 sleeps ten seconds.
                        Thread.sleep(CapacitorUpdaterPlugin.getAppReadyTimeout(plugin).intValue());
                        CapacitorUpdaterPlugin.checkAppReady(plugin);
                        CapacitorUpdaterPlugin.finishAppReadyCheck(plugin);
                    } catch (InterruptedException e) {
                        CapacitorUpdaterPlugin.getLogger(plugin).info(DispatchRunnable.class.getName().concat(" was interrupted."));
                    }
                    return;
                }
            case 1:
                {
                    Object pendingData;
                    // The pending value is taken and reset to NOT_SET under dataLock, so each
                    // posted value is handed off once; setValue then runs outside the lock.
                    synchronized (((androidx.lifecycle.LiveDataInternals) this.target).dataLock) {
                        pendingData = ((androidx.lifecycle.LiveDataInternals) this.target).pendingData;
                        ((androidx.lifecycle.LiveDataInternals) this.target).pendingData = androidx.lifecycle.LiveDataInternals.NOT_SET;
                    }
                    ((androidx.lifecycle.LiveDataInternals) this.target).setValue(pendingData);
                    return;
                }
            case 2:
                {
                    DialogHostFragment dialogFragment = (DialogHostFragment) this.target;
                    dialogFragment.dismissListener.onDismiss(dialogFragment.dialog);
                    return;
                }
            case 3:
                {
                    HostFragment hostFragment = (HostFragment) this.target;
                    // ensureAnimationInfo is called only when animation info already exists; a
                    // null animationInfo leaves the fragment untouched.
                    if (hostFragment.animationInfo != null) {
                        hostFragment.ensureAnimationInfo();
                    }
                    return;
                }
            case 4:
                {
                    ((FragmentManager) this.target).execPendingActions(true);
                    return;
                }
            case 5:
                {
                    Object delegate = ((ProviderDelegate) this.target).delegate;
                    return;
                }
            case 6:
                {
                    TimedWakeLock wakeLock = (TimedWakeLock) this.target;
                    // Under syncLock, a lock still held when the timeout fires is logged and its
                    // holders are cleared; if it is still held after that, holdCount is forced to
                    // 1 before the single release call.
                    synchronized (wakeLock.syncLock) {
                        if (wakeLock.isHeld()) {
                            Log.e("WakeLock", String.valueOf(wakeLock.tag).concat(" ** IS FORCE-RELEASED ON TIMEOUT **"));
                            wakeLock.clearHolders();
                            if (wakeLock.isHeld()) {
                                wakeLock.holdCount = 1;
                                wakeLock.release();
                            }
                        }
                    }
                    return;
                }
            case 7:
                // Runs queued jobs until none is ready.
                while (true) {
                    // The next job is taken while holding the runner's monitor; a null job means
                    // none is ready, and the loop ends.
                    JobRunner runner = (JobRunner) this.target;
                    Job job;
                    synchronized (runner) {
                        job = runner.awaitJobToRun();
                    }
                    if (job == null) {
                        return;
                    }
                    JobQueue queue = job.queue;
                    // Timing is taken only when FINE logging is enabled; otherwise startNanos
                    // stays -1 and is never read.
                    boolean loggable = JobRunner.logger.isLoggable(Level.FINE);
                    long startNanos;
                    if (loggable) {
                        startNanos = System.nanoTime();
                        JobLog.log(job, queue, "starting");
                    } else {
                        startNanos = -1L;
                    }
                    try {
                        JobRunner.runJob(runner, job);
                    } catch (Throwable e) {
                        try {
                            ((ThreadPoolExecutor) runner.backend.executor).execute(this);
                            throw e;
                        } finally {
                            if (loggable) {
                                JobLog.log(job, queue, "failed a run in ".concat(JobLog.formatDuration(System.nanoTime() - startNanos)));
                            }
                        }
                    }
                    if (loggable) {
                        JobLog.log(job, queue, "finished run in ".concat(JobLog.formatDuration(System.nanoTime() - startNanos)));
                    }
                }
            case 8:
                {
                    CancelListenerEntry entry = (CancelListenerEntry) this.target;
                    // The listener is read and called under the entry's lock, and a null listener
                    // is skipped.
                    synchronized (entry.lock) {
                        OnCanceledListener callback = (OnCanceledListener) entry.listener;
                        if (callback != null) {
                            callback.onCanceled();
                        }
                    }
                    return;
                }
            case 9:
                refreshInvalidation();
                return;
            case 10:
                {
                    DropDownListView listView = (DropDownListView) this.target;
                    // Clears the reference to the posted hover task first, then refreshes the
                    // list's drawable state.
                    listView.resolveHoverTask = null;
                    listView.drawableStateChanged();
                    return;
                }
            case 11:
                {
                    SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) this.target;
                    // Shows the soft keyboard only for a pending request, and clears the flag
                    // after the call so one request shows it once.
                    if (searchText.hasPendingShowSoftInputRequest) {
                        ((InputMethodManager) searchText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchText, 0);
                        searchText.hasPendingShowSoftInputRequest = false;
                    }
                    return;
                }
            case 12:
                {
                    // Both the menu view and its presenter may be null, in which case no overflow
                    // menu is shown.
                    ActionMenuView menuView = ((Toolbar) this.target).menuView;
                    if (menuView != null) {
                        OverflowMenuPresenter presenter = menuView.presenter;
                        if (presenter != null) {
                            presenter.showOverflowMenu();
                        }
                    }
                    return;
                }
            case 13:
                {
                    EdgeAutoScroller scroller = (EdgeAutoScroller) this.target;
                    DropDownListView targetView = scroller.targetView;
                    ScrollAnimator animator = scroller.animator;
                    // Does nothing unless animating. A pending reset restarts the animator clock
                    // at now, sets stopTime to -1 (no stop requested), sets lastTime to now and
                    // sets stopValue to 0.5.
                    if (scroller.animating) {
                        if (scroller.needsReset) {
                            scroller.needsReset = false;
                            long now = animator.startTime = AnimationUtils.currentAnimationTimeMillis();
                            animator.stopTime = -1L;
                            animator.lastTime = now;
                            animator.stopValue = 0.5F;
                        }
                        // Because && binds tighter than ||, scrolling stops either when a stop was
                        // requested and the ramp-down time has passed (stopTime 1000,
                        // rampDownDuration 500, now 1600 stops) or when shouldAnimate returns
                        // false.
                        if (animator.stopTime > 0L && AnimationUtils.currentAnimationTimeMillis() > animator.stopTime + animator.rampDownDuration || !scroller.shouldAnimate()) {
                            scroller.animating = false;
                        } else {
                            // A single ACTION_CANCEL is sent at coordinates 0,0 so the view
                            // drops the touch gesture it was tracking before scrolling starts.
                            if (scroller.needsCancel) {
                                scroller.needsCancel = false;
                                long uptimeMillis = SystemClock.uptimeMillis();
                                MotionEvent event = MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_CANCEL, 0.0F, 0.0F, 0);
                                targetView.onTouchEvent(event);
                                event.recycle();
                            }
                            // A lastTime of zero means the animator was never started, so no
                            // elapsed time can be measured.
                            if (animator.lastTime == 0L) {
                                throw new RuntimeException("Cannot compute scroll delta before calling start()");
                            }
                            long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                            float value = animator.getValueAt(currentAnimationTimeMillis);
                            long elapsed = currentAnimationTimeMillis - animator.lastTime;
                            animator.lastTime = currentAnimationTimeMillis;
                            // The factor 4v - 4v² is zero at v = 0 and v = 1 and peaks at 1 when v
                            // = 0.5; for example, 16 ms elapsed at v = 0.5 with targetVelocityY 2
                            // gives delta (int)(16 * 1 * 2) = 32, and the cast truncates toward
                            // zero.
                            int delta = (int) (elapsed * (value * 4.0F + -4.0F * value * value) * animator.targetVelocityY);
                            scroller.listView.scrollListBy(delta);
                            // Re-posting for the next animation frame keeps the scroll going until
                            // the stop condition above clears animating.
                            targetView.postOnAnimation(this);
                        }
                    }
                    return;
                }
            case 14:
                {
                    IOException e = new IOException("TIMEOUT");
                    // trySetException returns false when the task has already completed, so the
                    // warning is logged only when this timeout actually decides the result.
                    if (((TaskCompletionSource) this.target).trySetException(e)) {
                        Log.w("Rpc", "No response");
                    }
                    return;
                }
            case 15:
                ((DragHelper) this.target).setDragState(0);
                return;
            case 16:
                {
                    SettleTracker tracker = (SettleTracker) this.target;
                    // isPosted is cleared first so the tracker can be posted again; while the drag
                    // helper keeps settling, the move continues toward targetState, and once
                    // settling ends a behavior still in state 2 is moved to targetState.
                    tracker.isPosted = false;
                    BottomSheetBehavior behavior = (BottomSheetBehavior) tracker.behavior;
                    DragHelper dragHelper = behavior.viewDragHelper;
                    if (dragHelper != null && dragHelper.continueSettling()) {
                        tracker.continueSettlingToState(tracker.targetState);
                    } else if (behavior.state == 2) {
                        behavior.setStateInternal(tracker.targetState);
                    }
                    return;
                }
            case 17:
                ((ClientConnection) this.target).onConnectionSuspended();
                return;
            case 18:
                {
                    // Here the target is a ProviderDelegate whose delegate is a ClientConnection;
                    // its client is disconnected with a message naming the client's class.
                    Api.Client client = ((ClientConnection) ((ProviderDelegate) this.target).delegate).client;
                    client.disconnect(client.getClass().getName().concat(" disconnecting because it was signed out."));
                    return;
                }
            case 19:
                ((ClientSession) this.target).callback.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null, null));
                return;
            default:
                {
                    // Marks the bridge offline and sets it to ignore the next flush, then sets
                    // network availability to true on the engine's WebView when one exists.
                    NativeToJsMessageQueue.OnlineEventsBridgeMode bridgeMode = (NativeToJsMessageQueue.OnlineEventsBridgeMode) this.target;
                    bridgeMode.online = false;
                    bridgeMode.ignoreNextFlush = true;
                    WebView webView = ((SystemWebViewEngine) ((EngineDelegate) bridgeMode.delegate).engine).webView;
                    if (webView != null) {
                        webView.setNetworkAvailable(true);
                    }
                    return;
                }
        }
    }

    /**
     * Builds a kind-5 task for the given holder.
     */
    public DispatchRunnable(ProviderDelegate holder, int kind) {
        this.taskKind = 5;
        this.target = holder;
    }
}
