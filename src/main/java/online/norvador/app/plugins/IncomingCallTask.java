/*
 * Runs either the activity-side steps of an incoming call or the service-side presentation, picked
 * by which constructor built the task: a non-null service always wins over kind. Both paths work
 * through static state on NorvaDorFirebaseMessagingService, so the ring timeout that
 * presentFromService stores in callTimeout and posts on mainHandler is the one the kind 0 path
 * later removes. The kind 1 path copies call details from the activity's launch intent into the
 * activity's own fields, and the decline path reads them back from there.
 */
package online.norvador.app.plugins;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.Objects;

import app.callui.ActivityLockscreenFlags;
import app.callui.IgnoreBackCallback;
import app.callui.InsetsPaddingListener;
import app.dispatch.CallTimeoutRunnable;
import online.norvador.app.IncomingCallActivity;
import online.norvador.app.R;

/**
 * One runnable per incoming-call action. Kind 0 clears pending call state, kind 1 sets up the
 * activity, and any other value declines. Built by the messaging service instead, it presents a
 * claimed incoming call natively.
 */
public final class IncomingCallTask implements Runnable {
    /**
     * Set only by the activity constructor; null for service-built tasks, which never touch it.
     */
    public final IncomingCallActivity activity;
    /**
     * Chooses the activity-side branch in run; ignored whenever service is non-null.
     */
    public final int kind;
    public final NorvaDorFirebaseMessagingService service;
    /**
     * Call details that presentFromService copies into the service's static call state; null for
     * activity-built tasks.
     */
    public final String callId;
    public final String callerId;
    public final String callerName;
    public final String callType;
    /**
     * Claim whose claimToken is forwarded to the ringing service as presentation_epoch; it is read
     * without a null check, so service-built tasks need a non-null decision.
     */
    public final PresentationClaim decision;

    /**
     * Activity-side task: every service-side field is null, which makes run dispatch on kind.
     */
    public IncomingCallTask(IncomingCallActivity incomingCallActivity, int kind) {
        this.kind = kind;
        this.activity = incomingCallActivity;
        this.service = null;
        this.callId = null;
        this.callerId = null;
        this.callerName = null;
        this.callType = null;
        this.decision = null;
    }

    /**
     * Service-side task: kind is stored but run never consults it, because the non-null service
     * sends it straight to presentFromService.
     */
    public IncomingCallTask(NorvaDorFirebaseMessagingService service, String callId, String callerId,
            String callerName, String callType, PresentationClaim decision, int kind) {
        this.kind = kind;
        this.activity = null;
        this.service = service;
        this.callId = callId;
        this.callerId = callerId;
        this.callerName = callerName;
        this.callType = callType;
        this.decision = decision;
    }

    /**
     * Runs under the alert state's lock once the claim is confirmed: the call becomes the tracked
     * call, the ringing service starts in the foreground with the claim's token, and the ring
     * timeout that reports a missed call is armed for the claim window.
     */
    public final void presentFromService() {
        // Replaces whatever call the service statics held; ringingStartedAt is set to now and the
        // answered fields are reset so the new call starts unanswered.
        NorvaDorFirebaseMessagingService.activeCallId = callId;
        NorvaDorFirebaseMessagingService.callerId = callerId;
        NorvaDorFirebaseMessagingService.callerName = callerName;
        NorvaDorFirebaseMessagingService.callType = callType;
        NorvaDorFirebaseMessagingService.ringingStartedAt = System.currentTimeMillis();
        NorvaDorFirebaseMessagingService.answeredAt = 0L;
        NorvaDorFirebaseMessagingService.callAnswered = false;
        // Channels are created before the ringing service is started, on every presentation.
        service.createNotificationChannels();
        Intent ringing = new Intent(service, CallRingingService.class)
                .setAction(CallRingingService.ACTION_START)
                .putExtra("call_id", callId)
                .putExtra("caller_id", callerId)
                .putExtra("caller_name", callerName)
                .putExtra("call_type", callType)
                .putExtra("presentation_epoch", decision.claimToken);
        // On API 26 (O) and later the start goes through NotificationSetup.startForegroundCompat;
        // older releases use a plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationSetup.startForegroundCompat(service, ringing);
        } else {
            service.startService(ringing);
        }
        // Stored in the static callTimeout before posting so the kind 0 path can remove it by
        // reference; unless removed it fires after the shared CallAlertState's claimWindowMillis.
        CallTimeoutRunnable timeout = new CallTimeoutRunnable(service, callId, callerId, callerName, callType);
        NorvaDorFirebaseMessagingService.callTimeout = timeout;
        NorvaDorFirebaseMessagingService.mainHandler.postDelayed(timeout, CallAlertState.instance.claimWindowMillis);
    }

    @Override
    public final void run() {
        // A service-built task returns after presenting, so no activity branch runs.
        if (this.service != null) {
            presentFromService();
            return;
        }
        switch(this.kind) {
            case 0: {
                // Ringing stops first, then any pending ring timeout is removed from mainHandler
                // and cleared so it cannot fire for a call already handled.
                CallRingingService.stopRingingService(this.activity);
                CallTimeoutRunnable pendingSession = NorvaDorFirebaseMessagingService.callTimeout;
                if(pendingSession != null) {
                    NorvaDorFirebaseMessagingService.mainHandler.removeCallbacks(pendingSession);
                    NorvaDorFirebaseMessagingService.callTimeout = null;
                }

                ((NotificationManager)this.activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2001);
                Log.i("NorvaDorFCM", "\ud83d\udd14 Call notification cancelled");
                // Clears every key in the NorvaDorCalls preferences, not just this call's entries.
                this.activity.getSharedPreferences("NorvaDorCalls", Context.MODE_PRIVATE).edit().clear().apply();
                return;
            }
            case 1: {
                Log.i("IncomingCallActivity", "\ud83d\udcde \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                // Registered with the activity as lifecycle owner, so the dispatcher drops it when
                // the activity is destroyed; the true argument creates it enabled.
                this.activity.getOnBackPressedDispatcher().addCallback(this.activity, new IgnoreBackCallback(true));
                Log.i("IncomingCallActivity", "\ud83d\udcde IncomingCallActivity CREATED");
                Log.i("IncomingCallActivity", "\ud83d\udcde \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                // Lock state is sampled before the show-when-locked and turn-screen-on flags are
                // applied; if KeyguardManager is null, deviceLocked keeps its earlier value.
                KeyguardManager keyguardManager = (KeyguardManager)this.activity.getSystemService(Context.KEYGUARD_SERVICE);
                if(keyguardManager != null) {
                    this.activity.deviceLocked = keyguardManager.isDeviceLocked();
                }

                Log.i("IncomingCallActivity", "\ud83d\udd13 Device was locked at start: " + this.activity.deviceLocked);
                int sdkInt = Build.VERSION.SDK_INT;
                // API 27 (O_MR1) and later also get the ActivityLockscreenFlags helpers; the
                // window flags below are added on every API level regardless.
                if(sdkInt >= Build.VERSION_CODES.O_MR1) {
                    ActivityLockscreenFlags.showIncomingOverLockscreen(this.activity);
                    ActivityLockscreenFlags.turnIncomingScreenOn(this.activity);
                }

                this.activity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                );
                Log.i("IncomingCallActivity", "\ud83d\udcf1 Lockscreen flags set (without dismiss keyguard)");
                // Any missing extra leaves the matching activity field null; only callType gets a
                // fallback, further down.
                Intent intent = this.activity.getIntent();
                this.activity.callId = intent.getStringExtra("call_id");
                this.activity.callerId = intent.getStringExtra("caller_id");
                this.activity.callerName = intent.getStringExtra("caller_name");
                this.activity.callType = intent.getStringExtra("call_type");
                String action = intent.getStringExtra("action");
                // RECEIVER_NOT_EXPORTED keeps other apps from delivering CALL_FINISHED to this
                // receiver; receiverRegistered records that the registration exists.
                ContextCompat.registerReceiver(this.activity, this.activity.callFinishedReceiver, new IntentFilter("online.norvador.app.CALL_FINISHED"), ContextCompat.RECEIVER_NOT_EXPORTED);
                this.activity.receiverRegistered = true;
                // One loaded locale serves both the caller name rewrite here and bindCallUi at the
                // end.
                ee.talteza.capacitor_updater.CallLocale updaterLocale = PushInstallationHelper.loadNotificationLocale(this.activity);
                this.activity.callerName = updaterLocale.callerName(this.activity.callerName);
                // An absent or empty type falls back to "audio", so a launch intent with no
                // call_type extra logs Type: audio.
                if(this.activity.callType == null || this.activity.callType.isEmpty()) {
                    this.activity.callType = "audio";
                }

                Log.i("IncomingCallActivity", "\ud83d\udcde Incoming call metadata received");
                Log.i("IncomingCallActivity", "\ud83d\udcde Type: " + this.activity.callType);
                Log.i("IncomingCallActivity", "\ud83d\udcde Action: " + action);
                // An answer action hands off to answerCall before setContentView, so the
                // incoming-call layout is never inflated on that path.
                if("answer".equals(action)) {
                    Log.i("IncomingCallActivity", "\ud83d\udcde Auto-answering call");
                    this.activity.answerCall();
                    return;
                }

                Window window = this.activity.getWindow();
                // Fails fast with NullPointerException if the activity has no window.
                Objects.requireNonNull(window);
                // Called for its side effect: fetching the decor view installs it before the
                // edge-to-edge changes below.
                window.getDecorView();
                // Content draws under the system bars, which are made fully transparent (color 0);
                // the root's insets listener supplies the padding instead.
                WindowCompat.setDecorFitsSystemWindows(window, false);
                window.setStatusBarColor(0);
                window.setNavigationBarColor(0);
                if(sdkInt >= Build.VERSION_CODES.P) {
                    // Cutout mode is SHORT_EDGES below API 30 and ALWAYS from API 30 on. The attributes
                    // are only rewritten when the mode actually changes.
                    int cutoutMode = sdkInt < Build.VERSION_CODES.R
                            ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                            : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    if(layoutParams.layoutInDisplayCutoutMode != cutoutMode) {
                        layoutParams.layoutInDisplayCutoutMode = cutoutMode;
                        window.setAttributes(layoutParams);
                    }
                }

                // From API 29 the system contrast scrim is switched off as well, which would
                // otherwise tint the transparent bars.
                if(sdkInt >= Build.VERSION_CODES.Q) {
                    window.setStatusBarContrastEnforced(false);
                    window.setNavigationBarContrastEnforced(false);
                }

                this.activity.setContentView(R.layout.activity_incoming_call);
                // The root's layout padding is read after setContentView and handed to
                // InsetsPaddingListener as its starting values.
                View rootView = this.activity.findViewById(R.id.incoming_call_root);
                InsetsPaddingListener insetsPaddingListener = new InsetsPaddingListener(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), rootView.getPaddingBottom());
                ViewCompat.setOnApplyWindowInsetsListener(rootView, insetsPaddingListener);
                Window controllerWindow = this.activity.getWindow();
                WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(controllerWindow, rootView);
                // False selects the light-coloured bar icons rather than the dark icons meant for
                // light backgrounds.
                insetsController.setAppearanceLightStatusBars(false);
                insetsController.setAppearanceLightNavigationBars(false);
                insetsController.setSystemBarsBehavior(1);
                // Asks for an insets pass now so the newly attached listener is applied without
                // waiting for a later change.
                ViewCompat.requestApplyInsets(rootView);
                // UI binding comes last, once layout, insets and locale are ready.
                this.activity.bindCallUi(updaterLocale);
                return;
            }
            default: {
                Log.i("IncomingCallActivity", "\u274c \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                Log.i("IncomingCallActivity", "\u274c DECLINE button pressed");
                Log.i("IncomingCallActivity", "\u274c \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                // declineCall receives the ids stored on the activity; a false result is only
                // logged, and the activity finishes either way.
                if(!NorvaDorFirebaseMessagingService.declineCall(this.activity, this.activity.callId, this.activity.callerId, this.activity.callerName)) {
                    Log.w("IncomingCallActivity", "\u23ed\ufe0f Stale decline action ignored");
                }

                this.activity.finish();
            }
        }
    }
}
