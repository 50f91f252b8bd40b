/*
 * Connects a Capacitor web layer to Android call handling. It registers a self-managed telecom
 * account and decides whether an incoming call is shown by the visible web UI or by a native
 * ringing service. It answers, rejects and ends calls, and starts or stops a foreground
 * active-call service. Ownership of the current presentation lives in the shared CallAlertState
 * singleton, and code here changes it only while synchronized on that object; push-session checks
 * run under CallHelper.stateLock. Active-call starts pass through a permission chain into
 * ActiveCallRegistry, whose pending entries are completed by finishActiveCallStart or failed by
 * stop, logout or destroy. Activity pause and resume move a presented incoming call between web
 * and native ownership and emit presentationOwnerChanged; load must run first because it creates
 * the handler and registry.
 */
package online.norvador.app.plugins;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import online.norvador.app.MainActivity;
import handlers.HandlerExecutor;

/**
 * CallKit-like plugin for Android
 */
@CapacitorPlugin(
    name = "CallKit",
    permissions = {
        @Permission(alias = "manageCalls", strings = { Manifest.permission.MANAGE_OWN_CALLS }),
        @Permission(alias = "audio", strings = { Manifest.permission.RECORD_AUDIO }),
        @Permission(alias = "camera", strings = { Manifest.permission.CAMERA }),
        @Permission(alias = "bluetooth", strings = { Manifest.permission.BLUETOOTH_CONNECT }),
        @Permission(alias = "vibrate", strings = { Manifest.permission.VIBRATE }),
        @Permission(alias = "fullScreen", strings = { Manifest.permission.USE_FULL_SCREEN_INTENT })
    }
)
public class CallKitPlugin extends Plugin {
    private static final String TAG = "CallKit";
    // Id half of the PhoneAccountHandle; startCall sends the same handle, so placed calls go to
    // the account registered here.
    private static final String PHONE_ACCOUNT_ID = "norvador_calls";
    private static final long ACTIVE_CALL_START_TIMEOUT_MILLIS = 6_000L;

    // Set only by registerPhoneAccount; stays null below API 26 or when building the handle threw.
    private PhoneAccountHandle phoneAccountHandle;
    private TelecomManager telecomManager;
    // Becomes true only after registerPhoneAccount returns without an exception; startCall refuses
    // to place calls while it is false.
    private boolean isRegistered = false;
    // Fetched in load and fetched again lazily by setSpeaker if it is still null.
    private AudioManager audioManager;
    // Data of the last incoming call that reportIncomingCall accepted. answerCall and rejectCall
    // fall back to this id when JS omits one, and handleOnPause reuses the caller fields to
    // restart a native alert. clearPresentedIncomingCall resets them only for a matching id.
    private String presentedIncomingCallId;
    private String presentedIncomingCallerId;
    private String presentedIncomingCallerName;
    private String presentedIncomingCallType;
    // Holds pending active-call starts. Its executor posts to activeCallHandler, so completions
    // and timeouts run on the main looper. Set to null by handleOnDestroy, which is why every user
    // checks it for null.
    private ActiveCallRegistry activeCallStartCoordinator;
    private Handler activeCallHandler;
    // Set by handleOnDestroy; the active-call start paths test it and refuse with a shutting-down
    // message.
    private boolean pluginDestroyed;
    // A weak reference lets the static accessor reach the live plugin without keeping a destroyed
    // one reachable. The field is volatile, so a replaced reference is visible to other threads.
    private static volatile WeakReference<CallKitPlugin> instance =
        new WeakReference<>(null);
    
    // Static reference to self
    public static CallKitPlugin getInstance() {
        // Returns null before load has run and after handleOnDestroy has cleared the reference.
        return instance.get();
    }
    
    @Override
    public void load() {
        // Resets the destroyed flag in case load runs again on this object after a destroy.
        pluginDestroyed = false;
        // One main-looper handler backs both the registry's executor and the protection callbacks
        // created in startActiveCallService.
        activeCallHandler = new Handler(Looper.getMainLooper());
        activeCallStartCoordinator = new ActiveCallRegistry(
            new HandlerExecutor(
                activeCallHandler
            )
        );
        // Published after the registry exists, so stopActiveCallProtectionForLogout finds a
        // coordinator on this instance.
        instance = new WeakReference<>(this);
        Log.i(TAG, "✅ CallKitPlugin loaded");
        
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

        // Self-managed telecom accounts need API 26. Below that telecomManager stays null and
        // startCall answers "Not supported".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            telecomManager = (TelecomManager) getContext()
                .getSystemService(Context.TELECOM_SERVICE);
            registerPhoneAccount();
        }
    }
    
    /**
     * Register the PhoneAccount used by CallConnectionService
     */
    private void registerPhoneAccount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // The handle ties the account to CallConnectionService in this package, so telecom
                // routes connections for this account to that service.
                ComponentName componentName = new ComponentName(
                    getContext().getPackageName(),
                    CallConnectionService.class.getName()
                );
                
                phoneAccountHandle = new PhoneAccountHandle(
                    componentName,
                    PHONE_ACCOUNT_ID
                );
                
                // The stored notification locale picks the label: the english flag selects the
                // English text, otherwise the other label is used.
                ee.talteza.capacitor_updater.CallLocale locale =
                    PushInstallationHelper.loadNotificationLocale(getContext());
                // CAPABILITY_SELF_MANAGED means the app draws its own call UI and must hold
                // MANAGE_OWN_CALLS.
                PhoneAccount phoneAccount = PhoneAccount.builder(
                    phoneAccountHandle,
                    locale.english
                        ? "Help Car calls"
                        : "Звонки Help Car"
                )
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .build();
                
                telecomManager.registerPhoneAccount(phoneAccount);
                isRegistered = true;
                
                Log.i(TAG, "✅ PhoneAccount registered");
                
            } catch (Exception e) {
                // Any failure leaves isRegistered false, so startCall later refuses instead of
                // passing a handle that was never registered.
                Log.e(TAG, "Failed to register PhoneAccount", e);
            }
        }
    }
    
    /**
     * Check if required permissions are granted
     */
    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        // Reports four of the six declared aliases as strings; vibrate and fullScreen are not
        // included. limitedAudioRouting is computed by CallHelper.requiresPermissionRequest from
        // the SDK level and the bluetooth state.
        JSObject ret = new JSObject();
        ret.put("manageCalls", getPermissionState("manageCalls").toString());
        ret.put("audio", getPermissionState("audio").toString());
        ret.put("camera", getPermissionState("camera").toString());
        com.getcapacitor.PermissionState bluetooth =
            getPermissionState("bluetooth");
        ret.put("bluetooth", bluetooth.toString());
        ret.put(
            "limitedAudioRouting",
            CallHelper.requiresPermissionRequest(
                Build.VERSION.SDK_INT,
                bluetooth
            )
        );
        call.resolve(ret);
    }
    
    /**
     * Request all permissions
     */
    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // Prompts for every alias in the annotation, including vibrate and fullScreen, then calls
        // the method named permissionsCallback. That string must match the method name below.
        requestAllPermissions(call, "permissionsCallback");
    }
    
    @PermissionCallback
    private void permissionsCallback(PluginCall call) {
        // Builds the same payload as checkPermissions, read after the prompt, so JS receives the
        // states it ended up with.
        JSObject ret = new JSObject();
        ret.put("manageCalls", getPermissionState("manageCalls").toString());
        ret.put("audio", getPermissionState("audio").toString());
        ret.put("camera", getPermissionState("camera").toString());
        com.getcapacitor.PermissionState bluetooth =
            getPermissionState("bluetooth");
        ret.put("bluetooth", bluetooth.toString());
        ret.put(
            "limitedAudioRouting",
            CallHelper.requiresPermissionRequest(
                Build.VERSION.SDK_INT,
                bluetooth
            )
        );
        call.resolve(ret);
    }
    
    /**
     * Report incoming call to native UI
     */
    @PluginMethod
    public void reportIncomingCall(PluginCall call) {
        final String receivedCallId = call.getString("callId", "");
        // The extra null check keeps callId non-null for the string comparisons and intent extras
        // further down.
        final String callId = receivedCallId == null ? "" : receivedCallId;
        final String callerId = call.getString("callerId", "");
        ee.talteza.capacitor_updater.CallLocale locale =
            PushInstallationHelper.loadNotificationLocale(getContext());
        // A possibly null callerName goes to the locale, which chooses the displayed name.
        final String callerName = locale.callerName(
            call.getString("callerName", null)
        );
        final String callType = call.getString("callType", "voice");
        
        Log.i(TAG, "📞 reportIncomingCall called");
        Log.i(TAG, "📞 Incoming caller metadata received");
        // A resumed activity means the web UI takes the call inline below as phase 2
        // (INCOMING_UI). Otherwise claimIncoming decides whether a native alert may be claimed.
        boolean hasResumedActivity = hasResumedActivity();
        final CallAlertState alertState = CallAlertState.instance;
        PresentationClaim decision;
        if (hasResumedActivity) {
            long now = System.currentTimeMillis();
            // The monitor on the singleton is also used by handleOnPause, stopActiveCall and
            // finishActiveCallStart, so these phase transitions do not interleave with those.
            synchronized (alertState) {
                String normalizedCallId = CallAlertState.normalizeId(callId);
                // A null from normalizeId means no usable id, and the report is rejected as
                // missing_call_id.
                if (normalizedCallId == null) {
                    decision = alertState.rejected("missing_call_id");
                } else {
                    // Expired claims and old terminal ids are cleared before the checks, so they
                    // cannot block a new call.
                    alertState.expireIfDue(now);
                    alertState.pruneTerminal(now);
                    // recentCallIds holds ids of calls that already ended. A late push for one of
                    // them is rejected rather than ringing again.
                    if (alertState.recentCallIds.containsKey(normalizedCallId)) {
                        decision = alertState.rejected("call_already_terminal");
                    } else {
                        String currentCallId = alertState.activeCallId;
                        if (currentCallId == null) {
                            alertState.activate(
                                2,
                                now + alertState.claimWindowMillis,
                                normalizedCallId
                            );
                            alertState.clearClaim();
                            decision = alertState.claimResult(
                                false,
                                true,
                                "incoming_ui_claimed"
                            );
                        } else if (!currentCallId.equals(normalizedCallId)) {
                            // Another call is already current, so this one is suppressed. The
                            // reason tells JS whether the other call is active (phase 3) or only
                            // presented.
                            decision = alertState.rejected(
                                alertState.activePhase == 3
                                    ? "another_call_active"
                                    : "another_call_presented"
                            );
                        } else {
                            int phase = alertState.activePhase;
                            // Same call again. Phase 3 means it is already active. Phase 2 means
                            // the web UI already shows it, so it is reported as a duplicate (not
                            // handed to UI, duplicate true).
                            if (phase == 3) {
                                decision = alertState.rejected("same_call_already_active");
                            } else if (phase == 2) {
                                decision = alertState.claimResult(
                                    false,
                                    false,
                                    "same_call_ui_duplicate"
                                );
                            } else {
                                // The remaining phases hold a native claim. claimStage 3 or 4
                                // counts as a started native alert, so the ringing service,
                                // timeout, notification and prefs are torn down before the web UI
                                // takes over. Any other stage only needs its pending claim
                                // cancelled.
                                int nativeAlertState = alertState.claimStage;
                                boolean nativeAlertStarted =
                                    nativeAlertState == 3 || nativeAlertState == 4;
                                alertState.clearClaim();
                                if (nativeAlertStarted) {
                                    stopIncomingPresentationArtifacts();
                                }
                                alertState.activate(
                                    2,
                                    now + alertState.claimWindowMillis,
                                    normalizedCallId
                                );
                                decision = alertState.claimResult(
                                    false,
                                    true,
                                    nativeAlertStarted
                                        ? "native_alert_handed_to_ui"
                                        : "native_alert_claim_cancelled_by_ui"
                                );
                            }
                        }
                    }
                }
            }
        } else {
            // In the background, the state machine decides alone. A claimed decision carries the
            // token used to start the ringing service.
            decision = alertState.claimIncoming(
                System.currentTimeMillis(),
                callId
            );
        }
        // Rejected reports still resolve with success true, accepted false and duplicate true, so
        // the JS promise never fails for suppression.
        if (!decision.accepted) {
            JSObject ret = createPresentationResult(
                true,
                false,
                "none",
                true,
                decision,
                "Incoming call presentation suppressed"
            );
            call.resolve(ret);
            return;
        }
        // Stored only after acceptance, so a suppressed report cannot overwrite the data of the
        // call actually shown.
        rememberPresentedIncomingCall(
            callId,
            callerId,
            callerName,
            callType
        );
        // Accepted but not claimed: there is no native alert to start. The owner is web when the
        // activity is visible, native otherwise. Example: a second push for a call already ringing
        // natively in the background resolves owner native, duplicate true.
        if (!decision.claimed) {
            String owner = hasResumedActivity
                ? "web"
                : "native";
            JSObject ret = createPresentationResult(
                true,
                true,
                owner,
                !decision.handedToUi,
                decision,
                decision.handedToUi
                    ? "Incoming call handed to visible UI"
                    : "Incoming call is already presented"
            );
            call.resolve(ret);
            return;
        }
        
        try {
            // confirmPresentation runs the service start only while the claim is still current. A
            // false return means the claim changed, which is reported as owner none and a
            // duplicate.
            boolean reservedBeforeExternalSideEffect = enqueueNativeIncomingAlert(
                decision,
                callId,
                callerId,
                callerName,
                callType
            );
            String owner = reservedBeforeExternalSideEffect
                ? "native"
                : "none";
            String message = reservedBeforeExternalSideEffect
                ? "Incoming call alert enqueued"
                : "Incoming call claim changed";
            JSObject ret = createPresentationResult(
                true,
                reservedBeforeExternalSideEffect,
                owner,
                !reservedBeforeExternalSideEffect,
                decision,
                message
            );
            call.resolve(ret);
            return;
        } catch (Exception e) {
            // Drops the claim for this call so a later report for it is not blocked, and still
            // resolves, with success false and the exception text.
            alertState.dismiss(callId);
            Log.e(TAG, "Failed to start incoming call alert", e);
            JSObject ret = createPresentationResult(
                false,
                false,
                "none",
                false,
                decision,
                e.getMessage()
            );
            call.resolve(ret);
            return;
        }
    }

    private boolean enqueueNativeIncomingAlert(
        PresentationClaim decision,
        String callId,
        String callerId,
        String callerName,
        String callType
    ) {
        // The boolean returned here is the only signal reportIncomingCall and handleOnPause use to
        // decide that native now owns the alert.
        return CallAlertState.instance.confirmPresentation(
            decision,
            () -> startIncomingAlertService(
                callId,
                callerId,
                callerName,
                callType,
                decision
            )
        );
    }

    // The claim token travels as presentation_epoch together with the caller data, so the ringing
    // service receives the claim that started it.
    private void startIncomingAlertService(
        String callId,
        String callerId,
        String callerName,
        String callType,
        PresentationClaim decision
    ) {
        Intent serviceIntent = new Intent(
            getContext(),
            CallRingingService.class
        );
        serviceIntent.setAction("START_RINGING");
        serviceIntent.putExtra("call_id", callId);
        serviceIntent.putExtra("caller_id", callerId);
        serviceIntent.putExtra("caller_name", callerName);
        serviceIntent.putExtra("call_type", callType);
        serviceIntent.putExtra(
            "presentation_epoch",
            decision.claimToken
        );

        // From API 26 a background app must use startForegroundService, and the service then has
        // to enter the foreground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(serviceIntent);
        } else {
            getContext().startService(serviceIntent);
        }
    }

    private JSObject createPresentationResult(
        boolean success,
        boolean accepted,
        String owner,
        boolean duplicate,
        PresentationClaim decision,
        String message
    ) {
        // The three web flags all come from owner being web; nativeAlertAlreadyRunning is always
        // false. Phase 0 adds no presentationPhase. A value outside 0–3 throws AssertionError, an
        // Error that the Exception catch in reportIncomingCall does not handle.
        JSObject ret = createResult(success, message);
        ret.put("accepted", accepted);
        ret.put("owner", owner);
        ret.put("duplicate", duplicate);
        ret.put("callId", decision.callId);
        ret.put("reason", decision.reason);
        ret.put("uiOwnsPresentation", "web".equals(owner));
        ret.put("suppressedNativeAlert", "web".equals(owner));
        ret.put("useWebAlert", "web".equals(owner));
        ret.put(
            "nativeAlertAlreadyRunning",
            false
        );
        switch (decision.phase) {
            case 0:
                break;
            case 1:
                ret.put("presentationPhase", "NATIVE_ALERT");
                break;
            case 2:
                ret.put("presentationPhase", "INCOMING_UI");
                break;
            case 3:
                ret.put("presentationPhase", "ACTIVE");
                break;
            default:
                throw new AssertionError();
        }
        return ret;
    }

    private boolean hasResumedActivity() {
        AppCompatActivity activity =
            getActivity();
        // True only for a live activity whose lifecycle is at least RESUMED. A started-but-paused
        // activity counts as not resumed.
        return activity != null
            && !activity.isFinishing()
            && !activity.isDestroyed()
            && activity.getLifecycle().getCurrentState()
                .isAtLeast(Lifecycle.State.RESUMED);
    }

    private void rememberPresentedIncomingCall(
        String callId,
        String callerId,
        String callerName,
        String callType
    ) {
        presentedIncomingCallId = callId;
        presentedIncomingCallerId = callerId;
        presentedIncomingCallerName = callerName;
        presentedIncomingCallType = callType;
    }

    private void clearPresentedIncomingCall(String callId) {
        // Null or a different id is a no-op, so a stale end for another call leaves the current
        // call's data in place.
        if (callId == null || !callId.equals(presentedIncomingCallId)) {
            return;
        }
        presentedIncomingCallId = null;
        presentedIncomingCallerId = null;
        presentedIncomingCallerName = null;
        presentedIncomingCallType = null;
    }
    
    /**
     * Open the app activity with the incoming call extras
     */
    private void showFallbackNotification(
        String callId,
        String callerName,
        String callType
    ) {
        // Requires a non-null activity. NEW_TASK is needed because the start comes from the plugin
        // context, and CLEAR_TOP brings an existing instance forward.
        Intent intent = new Intent(getContext(), getActivity().getClass());
        intent.setAction("INCOMING_CALL");
        intent.putExtra("call_id", callId);
        intent.putExtra("caller_name", callerName);
        intent.putExtra("call_type", callType);
        intent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        getContext().startActivity(intent);
    }
    
    /**
     * Answer incoming call
     */
    @PluginMethod
    public void answerCall(PluginCall call) {
        // Falls back to the last presented incoming call when JS sends no id.
        String callId = call.getString(
            "callId",
            presentedIncomingCallId
        );
        // The session check and the outgoing claim run under one hold of stateLock, so both are
        // judged against the same state for other holders of the lock.
        synchronized (CallHelper.stateLock) {
            if (!CallHelper.isSessionActive(
                PushInstallationHelper.loadInstallationState(getContext())
            )) {
                call.resolve(
                    createResult(
                        false,
                        "Push session is inactive",
                        "push_session_inactive"
                    )
                );
                return;
            }
            // beginOutgoing claims the call and runs stopIncomingPresentationArtifacts as its
            // teardown callback. A rejected claim means the call is no longer the current
            // presentation.
            if (
                !CallAlertState.instance.beginOutgoing(
                    callId,
                    System.currentTimeMillis(),
                    this::stopIncomingPresentationArtifacts
                ).accepted
            ) {
                call.resolve(
                    createResult(
                        false,
                        "Incoming call is no longer current"
                    )
                );
                return;
            }
            clearPresentedIncomingCall(callId);

            // With a telecom connection the answer is forwarded to it. Without one, success only
            // means the alert was dismissed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CallConnectionHandle connection =
                    CallConnectionService.currentConnection;
                if (connection != null) {
                    connection.onAnswer();
                    call.resolve(createResult(true, "Call answered"));
                } else {
                    call.resolve(createResult(true, "Incoming call alert dismissed"));
                }
            } else {
                call.resolve(createResult(true, "Incoming call alert dismissed"));
            }
        }
    }
    
    /**
     * Reject incoming call
     */
    @PluginMethod
    public void rejectCall(PluginCall call) {
        // runIfUnclaimed runs the teardown only while the call is still the unclaimed current one.
        // A false return resolves success true with rejected false, marking the request as stale.
        String callId = call.getString("callId", presentedIncomingCallId);
        if (!CallAlertState.instance.runIfUnclaimed(
            callId,
            System.currentTimeMillis(),
            () -> {
                // Pending active-call starts are failed first, then the ringing artifacts are
                // removed.
                stopActiveCallProtection(
                    "Call was rejected before active call protection started"
                );
                stopIncomingPresentationArtifacts();
            }
        )) {
            JSObject ret = createResult(true, "Stale call rejection ignored");
            ret.put("rejected", false);
            call.resolve(ret);
            return;
        }
        clearPresentedIncomingCall(callId);

        // Forwards the reject to an existing telecom connection; without one, the dismissal above
        // is all that happened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CallConnectionHandle connection = CallConnectionService.currentConnection;
            if (connection != null) {
                connection.onReject();
                JSObject ret = createResult(true, "Call rejected");
                ret.put("rejected", true);
                call.resolve(ret);
            } else {
                JSObject ret = createResult(true, "Incoming call alert dismissed");
                ret.put("rejected", true);
                call.resolve(ret);
            }
        } else {
            JSObject ret = createResult(true, "Incoming call alert dismissed");
            ret.put("rejected", true);
            call.resolve(ret);
        }
    }

    // Tears down every trace of an incoming alert: the ringing service, the messaging service's
    // pending timeout, the call notification and all "NorvaDorCalls" prefs. Clearing the prefs also
    // drops any pending action getPendingCallAction would have returned.
    private void stopIncomingPresentationArtifacts() {
        CallRingingService.stopRingingService(getContext());
        // The pending timeout is removed from the handler and the static field nulled, so it
        // cannot fire later for a call already torn down.
        Runnable pendingCallTimeout = NorvaDorFirebaseMessagingService.callTimeout;
        if (pendingCallTimeout != null) {
            NorvaDorFirebaseMessagingService.mainHandler.removeCallbacks(
                pendingCallTimeout
            );
            NorvaDorFirebaseMessagingService.callTimeout = null;
        }
        NotificationManager notificationManager =
            (NotificationManager) getContext().getSystemService(
                Context.NOTIFICATION_SERVICE
            );
        notificationManager.cancel(2001);
        Log.i("NorvaDorFCM", "🔔 Call notification cancelled");
        getContext().getSharedPreferences(
            "NorvaDorCalls",
            Context.MODE_PRIVATE
        ).edit().clear().apply();
    }
    // Acts only when the activity is MainActivity in callMode. callMode is cleared first, then the
    // API 27 setters are turned off and the window flags cleared for older paths. Errors are only
    // logged.
    private void clearLockscreenFlags() {
        // Turn off main UI over lockscreen (SDK 27+)
        // And reset lockscreen flags
        try {
            AppCompatActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                Log.i(TAG, "📱 Clearing lockscreen flags via MainActivity");
                MainActivity mainActivity = (MainActivity) activity;
                Log.i("MainActivity", "📞 Call ended - checking if need to clear lockscreen flags");
                if (mainActivity.callMode) {
                    Log.i("MainActivity", "📱 Clearing lockscreen flags");
                    mainActivity.callMode = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        mainActivity.setShowWhenLocked(false);
                        mainActivity.setTurnScreenOn(false);
                    }
                    mainActivity.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                    );
                    Log.i("MainActivity", "✅ Lockscreen flags cleared");
                }
            } else {
                Log.w(TAG, "⚠️ Activity is not MainActivity, cannot clear lockscreen flags");
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Error clearing lockscreen flags: " + e.getMessage());
        }
    }

    @PluginMethod
    public void endCall(PluginCall call) {
        Log.i(TAG, "📞 endCall() called");
        
        // Unlike rejectCall, the id defaults to "" rather than to the presented call.
        String callId = call.getString("callId", "");
        if (!CallAlertState.instance.runIfUnclaimed(
            callId,
            System.currentTimeMillis(),
            () -> {
                stopActiveCallProtection(
                    "Call ended before active call protection started"
                );
                stopIncomingPresentationArtifacts();
            }
        )) {
            JSObject ret = createResult(true, "Stale call end ignored");
            ret.put("ended", false);
            call.resolve(ret);
            return;
        }
        clearPresentedIncomingCall(callId);
        
        // Clear lockscreen flags
        clearLockscreenFlags();
        
        // Disconnects a telecom connection if one exists; otherwise only the alert is dismissed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CallConnectionHandle connection = CallConnectionService.currentConnection;
            if (connection != null) {
                connection.onDisconnect();
                call.resolve(createResult(true, "Call ended"));
            } else {
                call.resolve(createResult(true, "Call alert dismissed"));
            }
        } else {
            call.resolve(createResult(true, "Call alert dismissed"));
        }
    }
    
    /**
     * Dismiss the incoming call alert
     */
    @PluginMethod
    public void dismissIncomingCall(PluginCall call) {
        String callId = call.getString("callId", "");
        
        // finishIfActive runs the teardown only when callId is the current presentation. The
        // presented data is cleared only in that case.
        boolean dismissed = CallAlertState.instance.finishIfActive(
            callId,
            this::stopIncomingPresentationArtifacts
        );
        if (dismissed) {
            clearPresentedIncomingCall(callId);
        }
        JSObject ret = createResult(
            true,
            dismissed
                ? "Incoming call alert dismissed"
                : "Stale incoming-call dismissal ignored"
        );
        ret.put("dismissed", dismissed);
        call.resolve(ret);
    }
    
    /**
     * Start outgoing call
     */
    @PluginMethod
    public void startCall(PluginCall call) {
        // calleeId becomes the tel: URI, and the extras carry the ids and this account's handle so
        // telecom uses the self-managed account.
        String calleeId = call.getString("calleeId", "");
        String calleeName = call.getString("calleeName", "");
        String callType = call.getString("callType", "voice");
        
        Log.i(TAG, "📤 Starting outgoing call");
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // False when registration threw in load, so no call is placed with an unregistered
            // handle.
            if (!isRegistered) {
                call.resolve(createResult(false, "Not supported on this device"));
                return;
            }
            
            try {
                // Check permission
                if (ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.MANAGE_OWN_CALLS) !=
                        PackageManager.PERMISSION_GRANTED) {
                    call.resolve(createResult(false, "Manage calls permission is not granted"));
                    return;
                }
                
                Bundle extras = new Bundle();
                extras.putString("callee_id", calleeId);
                extras.putString("callee_name", calleeName);
                extras.putString("call_type", callType);
                extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
                
                telecomManager.placeCall(Uri.parse("tel:" + calleeId), extras);
                
                // Success only means placeCall returned without throwing.
                call.resolve(createResult(true, "Call started"));
            } catch (Exception e) {
                Log.e(TAG, "Failed to start call", e);
                call.resolve(createResult(false, e.getMessage()));
            }
        } else {
            call.resolve(createResult(false, "Not supported on this device"));
        }
    }
    
    /**
     * Check if there's a pending call action
     */
    @PluginMethod
    public void getPendingCallAction(PluginCall call) {
        // Every field is read, then the whole prefs file is cleared, so a pending action is
        // returned at most once. A timestamp of 0 means nothing is pending.
        try {
            SharedPreferences prefs =
                getContext().getSharedPreferences("NorvaDorCalls", Context.MODE_PRIVATE);

            String action = prefs.getString("pending_action", null);
            String callId = prefs.getString("pending_call_id", null);
            String callerId = prefs.getString("pending_caller_id", null);
            String callerName = prefs.getString("pending_caller_name", null);
            String callType = prefs.getString("pending_call_type", null);
            boolean nativeAlreadyAccepted = prefs.getBoolean(
                "pending_native_already_accepted",
                false
            );
            long timestamp = prefs.getLong("pending_timestamp", 0);

            // Clear pending action after reading
            prefs.edit().clear().apply();

            if (action != null && timestamp > 0) {
                // Fresh only under 60000 ms. Example: stored 50 s ago gives hasPending true;
                // stored 70 s ago is logged and gives hasPending false, already cleared.
                long age = System.currentTimeMillis() - timestamp;
                // Check if action is not too old (within 1 minute)
                if (age < 60000) {
                    Log.i(TAG, "📤 Returning pending call action: " + action + " (age: " + age + "ms)");
                    JSObject result = new JSObject();
                    result.put("hasPending", true);
                    result.put("action", action);
                    result.put("callId", callId);
                    result.put("callerId", callerId);
                    result.put("callerName", callerName);
                    result.put("callType", callType);
                    result.put(
                        "nativeAlreadyAccepted",
                        nativeAlreadyAccepted
                    );
                    call.resolve(result);
                    return;
                }
                Log.w(TAG, "⚠️ Pending action too old: " + age + "ms");
            }

            JSObject result = new JSObject();
            result.put("hasPending", false);
            call.resolve(result);

        } catch (Exception e) {
            // Any read failure answers hasPending false, so JS treats it as nothing pending.
            Log.e(TAG, "Error getting pending call action", e);
            JSObject result = new JSObject();
            result.put("hasPending", false);
            call.resolve(result);
        }
    }

    /**
     * Start active call protection
     */
    @PluginMethod
    public void startActiveCall(PluginCall call) {
        // Step one of the start chain: session, not destroyed, resumed activity, microphone, then
        // continueStartingActiveCall for the camera and bluetooth checks, ending in
        // startActiveCallService.
        if (!acceptsCallLifecycleWork()) {
            call.resolve(createResult(
                false,
                "Push session is inactive",
                "push_session_inactive"
            ));
            return;
        }
        if (pluginDestroyed || activeCallStartCoordinator == null) {
            call.resolve(
                createResult(
                    false,
                    "Active call protection is shutting down"
                )
            );
            return;
        }
        if (!hasResumedActivity()) {
            call.resolve(
                createResult(
                    false,
                    "Call screen must be visible",
                    "activity_not_resumed"
                )
            );
            return;
        }
        // The permission callback re-enters the chain at continueStartingActiveCall after the
        // prompt.
        if (getPermissionState("audio")
            != com.getcapacitor.PermissionState.GRANTED) {
            requestPermissionForAlias(
                "audio",
                call,
                "activeCallAudioPermissionCallback"
            );
            return;
        }

        continueStartingActiveCall(call);
    }

    private boolean acceptsCallLifecycleWork() {
        // Reads the installation state under stateLock, the same lock held by the other session
        // checks.
        synchronized (CallHelper.stateLock) {
            return CallHelper.isSessionActive(
                PushInstallationHelper.loadInstallationState(getContext())
            );
        }
    }
    
    @PermissionCallback
    private void activeCallAudioPermissionCallback(PluginCall call) {
        // A denial resolves with a machine-readable code instead of starting without a microphone.
        if (getPermissionState("audio")
            != com.getcapacitor.PermissionState.GRANTED) {
            call.resolve(
                createResult(
                    false,
                    "Microphone permission is required",
                    "microphone_permission_denied"
                )
            );
            return;
        }
        continueStartingActiveCall(call);
    }

    @PermissionCallback
    private void activeCallCameraPermissionCallback(PluginCall call) {
        // Only video calls reach this callback; a denial ends the start with
        // camera_permission_denied.
        if (getPermissionState("camera")
            != com.getcapacitor.PermissionState.GRANTED) {
            call.resolve(
                createResult(
                    false,
                    "Camera permission is required",
                    "camera_permission_denied"
                )
            );
            return;
        }
        continueStartingActiveCall(call);
    }

    private void continueStartingActiveCall(PluginCall call) {
        // Checked again because a destroy may have happened while a permission prompt was shown.
        if (pluginDestroyed
            || activeCallStartCoordinator == null) {
            call.resolve(
                createResult(
                    false,
                    "Active call protection is shutting down"
                )
            );
            return;
        }
        final String callType;
        try {
            // Defaults to "audio". normalizeCallType throws IllegalArgumentException for
            // unsupported types, which ends the chain with an error result.
            callType = CallHelper.normalizeCallType(
                call.getString("callType", "audio")
            );
        } catch (IllegalArgumentException invalid) {
            call.resolve(
                createResult(false, "Unsupported call type")
            );
            return;
        }
        // Video needs the camera; after the prompt the callback calls this method again.
        if (
            "video".equals(CallHelper.normalizeCallType(callType))
                && getPermissionState("camera")
                    != com.getcapacitor.PermissionState.GRANTED
        ) {
            requestPermissionForAlias(
                "camera",
                call,
                "activeCallCameraPermissionCallback"
            );
            return;
        }
        continueStartingActiveCallWithOptionalBluetooth(
            call,
            callType
        );
    }

    private void continueStartingActiveCallWithOptionalBluetooth(
        PluginCall call,
        String callType
    ) {
        com.getcapacitor.PermissionState bluetooth =
            getPermissionState("bluetooth");
        String direction = call.getString("direction", "");
        String callId = call.getString("callId", "");
        // Bluetooth is prompted for only on API 31+, while its state is PROMPT, for an outgoing
        // direction (trimmed, any case) with no call id. Example: direction " Outgoing ", callId
        // "" on API 33 prompts; callId "c1" skips the prompt.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && bluetooth
                    == com.getcapacitor.PermissionState.PROMPT
                && direction != null
                && "outgoing".equalsIgnoreCase(direction.trim())
                && (callId == null || callId.trim().isEmpty())
        ) {
            requestPermissionForAlias(
                "bluetooth",
                call,
                "activeCallBluetoothPermissionCallback"
            );
            return;
        }
        startActiveCallWithAvailableAudioRoutes(call, callType);
    }

    @PermissionCallback
    private void activeCallBluetoothPermissionCallback(PluginCall call) {
        // The call proceeds whatever the user chose. callType is normalized again because it is
        // not carried over from before the prompt.
        final String callType;
        try {
            callType = CallHelper.normalizeCallType(
                call.getString("callType", "audio")
            );
        } catch (IllegalArgumentException invalid) {
            call.resolve(createResult(false, "Unsupported call type"));
            return;
        }
        startActiveCallWithAvailableAudioRoutes(call, callType);
    }

    private void startActiveCallWithAvailableAudioRoutes(
        PluginCall call,
        String callType
    ) {
        com.getcapacitor.PermissionState bluetooth =
            getPermissionState("bluetooth");
        // Missing bluetooth permission is only logged; the call starts with the local audio
        // routes.
        if (
            CallHelper.requiresPermissionRequest(
                Build.VERSION.SDK_INT,
                bluetooth
            )
        ) {
            Log.i(
                TAG,
                "Bluetooth audio permission is unavailable; starting the "
                    + "call immediately with local audio routes"
            );
        }
        startActiveCallService(call, callType);
    }

    private void startActiveCallService(PluginCall call, String callType) {
        // Checked again because permission prompts pause the activity, and the call screen must be
        // in front.
        if (!hasResumedActivity()) {
            call.resolve(
                createResult(
                    false,
                    "Call screen must be visible",
                    "activity_not_resumed"
                )
            );
            return;
        }
        // The session check, the claim, the registry entry and the service start all happen under
        // one hold of stateLock.
        synchronized (CallHelper.stateLock) {
            if (!CallHelper.isSessionActive(
                PushInstallationHelper.loadInstallationState(getContext())
            )) {
                call.resolve(
                    createResult(
                        false,
                        "Push session is inactive",
                        "push_session_inactive"
                    )
                );
                return;
            }
            // The field is read once into a local, so every later step uses the same registry even
            // if destroy nulls the field.
            final ActiveCallRegistry coordinator =
                activeCallStartCoordinator;
            if (pluginDestroyed || coordinator == null
                || activeCallHandler == null) {
                call.resolve(
                    createResult(
                        false,
                        "Active call protection is shutting down"
                    )
                );
                return;
            }

            String callId = call.getString("callId", "");
            // The ticket records the claim, including stateVersion, which finishActiveCallStart
            // compares to detect changes made after this point.
            CallStartTicket claim = CallAlertState.instance.beginOutgoing(
                callId,
                System.currentTimeMillis(),
                this::stopIncomingPresentationArtifacts
            );
            if (!claim.accepted) {
                call.resolve(
                    createResult(
                        false,
                        "Another call presentation is already active"
                    )
                );
                return;
            }
            clearPresentedIncomingCall(callId);
            // Registers the pending start with finishActiveCallStart as its completion. A null
            // target ends the method without starting the service or resolving the call here.
            String id = coordinator.startProtection(
                callId,
                callType,
                result -> finishActiveCallStart(
                    claim,
                    call,
                    result
                )
            ).target;
            if (id == null) {
                return;
            }
            // The callback reports the service outcome back to the coordinator under this id on
            // the main-looper handler.
            ActiveCallProtectionCallback callback =
                new ActiveCallProtectionCallback(
                activeCallHandler,
                coordinator,
                id
            );
            try {
                ActiveCallService.startActiveCall(
                    getContext(),
                    callId,
                    callType,
                    id,
                    claim.stateVersion,
                    callback
                );
            } catch (RuntimeException e) {
                Log.e(
                    TAG,
                    "Failed to request active call protection: "
                        + e.getClass().getSimpleName()
                );
                // A failed service request marks the registry entry finished with the failure
                // message under the same id.
                coordinator.finishProtection(
                    id,
                    "Active call protection is unavailable"
                );
            }
        }
    }

    @PluginMethod
    public void stopActiveCall(PluginCall call) {
        String callId = call.getString("callId", "");
        CallAlertState alertState = CallAlertState.instance;
        boolean exactOutgoingStopped;
        synchronized (alertState) {
            // An id that normalizes to null is matched against the placeholder used for id-less
            // outgoing calls. Example: callId "" while the active call is "c7" gives stopped
            // false.
            String expectedCallId =
                CallAlertState.normalizeId(callId);
            if (expectedCallId == null) {
                expectedCallId = "__outgoing_active__";
            }
            exactOutgoingStopped = alertState.activePhase
                == 3
                && expectedCallId.equals(alertState.activeCallId);
            if (exactOutgoingStopped) {
                // Runs while holding the alertState monitor; completions reached from here
                // re-enter that monitor on the same thread, which Java allows. Only the id-less
                // placeholder also resets the state.
                stopActiveCallProtectionNow();
                if ("__outgoing_active__".equals(expectedCallId)) {
                    alertState.reset();
                }
            }
        }

        JSObject ret = createResult(
            true,
            exactOutgoingStopped
                ? "Active call protection stopped"
                : "Stale active-call stop ignored"
        );
        ret.put("stopped", exactOutgoingStopped);
        call.resolve(ret);
    }

    /**
     * Report that the microphone state is owned by the WebRTC media track.
     */
    @PluginMethod
    public void setMuted(PluginCall call) {
        // Does not touch audio; it echoes the requested value and reports that the media track
        // owns mute.
        boolean muted = call.getBoolean("muted", false);
        JSObject ret = createResult(
            true,
            "Microphone state is owned by the WebRTC media track"
        );
        ret.put("muted", muted);
        ret.put(
            "microphoneControlOwner",
            "webrtc-media-track"
        );
        call.resolve(ret);
    }

    /**
     * Toggle speakerphone
     */
    @PluginMethod
    public void setSpeaker(PluginCall call) {
        boolean enabled = call.getBoolean("enabled", false);

        try {
            if (audioManager == null) {
                audioManager =
                    (AudioManager) getContext().getSystemService(
                        Context.AUDIO_SERVICE
                    );
            }
            if (audioManager == null) {
                call.resolve(createResult(false, "Audio service is unavailable"));
                return;
            }

            // MODE_IN_COMMUNICATION is set first so that the routing below applies to
            // communication audio.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            boolean routed = true;
            // API 31+ uses the first available device of the wanted type. If no earpiece exists
            // when disabling, clearing the device restores default routing and counts as routed.
            // If no speaker exists when enabling, routed is false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int deviceType = enabled
                    ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                AudioDeviceInfo selected = null;
                for (AudioDeviceInfo device :
                        audioManager.getAvailableCommunicationDevices()) {
                    if (device.getType() == deviceType) {
                        selected = device;
                        break;
                    }
                }
                if (selected != null) {
                    routed = audioManager.setCommunicationDevice(selected);
                } else if (!enabled) {
                    audioManager.clearCommunicationDevice();
                } else {
                    routed = false;
                }
            } else {
                // Older APIs use the speakerphone flag and read it back to confirm the change.
                audioManager.setSpeakerphoneOn(enabled);
                routed = audioManager.isSpeakerphoneOn() == enabled;
            }

            JSObject ret = createResult(
                routed,
                routed
                    ? "Audio output updated"
                    : "Requested audio output is unavailable"
            );
            ret.put("enabled", enabled);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "Failed to update audio output", e);
            call.resolve(createResult(false, "Failed to update audio output"));
        }
    }
    
    /**
     * Notify web layer about call events
     */
    public void notifyCallEvent(String event, JSObject data) {
        // Public so other native code can emit events to JS listeners through this plugin.
        notifyListeners(event, data);
    }
    
    private JSObject createResult(boolean success, String message) {
        JSObject result = new JSObject();
        result.put("success", success);
        result.put("message", message);
        return result;
    }

    // Adds a machine-readable code that JS can branch on, on top of the message.
    private JSObject createResult(
        boolean success,
        String message,
        String code
    ) {
        JSObject result = createResult(success, message);
        result.put("code", code);
        return result;
    }

    // Completion of a pending active-call start. A successful, non-blank result must still pass
    // the native handoff check before it is reported as success. A failure rolls the presentation
    // back, but only while the claim is still current.
    private void finishActiveCallStart(
        CallStartTicket claim,
        PluginCall call,
        ResultInfo start
    ) {
        boolean success = start.success;
        String message = start.message;
        String callId = start.callId;
        boolean boundToCurrentCall = callId != null
            && !callId.trim().isEmpty();
        if (success && boundToCurrentCall) {
            Context context = getContext();
            boolean handoffConfirmed = false;
            // The session and call checks and the handoff confirmation run under stateLock.
            // confirmHandoff returning 3 counts as not confirmed; returning 2 also cancels the
            // named unique WorkManager job.
            synchronized (CallHelper.stateLock) {
                if (
                    CallHelper.isSessionActive(
                        PushInstallationHelper.loadInstallationState(context)
                    )
                        && CallAlertState.instance.isActiveCall(callId)
                ) {
                    int handoffState = CallHelper.confirmHandoff(
                        context,
                        callId
                    );
                    if (handoffState != 3) {
                        if (handoffState == 2) {
                            WorkManager.getInstance(
                                context.getApplicationContext()
                            ).cancelUniqueWork("help-car-native-call-handoff");
                        }
                        handoffConfirmed = true;
                    }
                }
            }
            // An unconfirmed handoff tears protection down if the call is still unclaimed, and
            // turns the start into a failure.
            if (!handoffConfirmed) {
                CallAlertState.instance.runIfUnclaimed(
                    callId,
                    System.currentTimeMillis(),
                    this::handleHandoffTimeout
                );
                message = "Native answer handoff deadline expired";
                success = false;
            }
        }
        if (!success) {
            CallAlertState alertState =
                CallAlertState.instance;
            synchronized (alertState) {
                // Rolls back only when the ticket still matches: accepted, stateVersion unchanged,
                // phase 3, same call id. Any change since the claim leaves the state untouched.
                if (
                    claim != null
                        && claim.accepted
                        && alertState.stateVersion
                            == claim.stateVersion
                        && alertState.activePhase == 3
                        && claim.callId.equals(
                            alertState.activeCallId
                        )
                ) {
                    try {
                        // The service is stopped only if this claim began from a non-active phase;
                        // a call that was already active keeps its service.
                        if (
                            claim.previousPhase
                                != 3
                        ) {
                            stopActiveCallService();
                        }
                    } finally {
                        // The finally restores state even if stopping the service throws. Example:
                        // previousPhase 2 with previousCallId "a" restores "a" in phase 2 with its
                        // old deadline and bumps stateVersion so older tickets no longer match.
                        String previousCallId =
                            claim.previousCallId;
                        if (
                            previousCallId
                                != null
                                && claim.previousPhase
                                    != 0
                        ) {
                            // Restore the presentation that was active before this claim
                            alertState.activeCallId =
                                previousCallId;
                            alertState.activePhase =
                                claim.previousPhase;
                            alertState.activeDeadline =
                                claim.previousDeadline;
                            alertState.clearClaim();
                            alertState.stateVersion++;
                        } else {
                            // With no earlier presentation to restore, the whole state is reset.
                            alertState.reset();
                        }
                    }
                }
            }
        }
        JSObject ret = createResult(success, message);
        ret.put("callId", callId);
        ret.put(
            "callType",
            start.callType
        );
        // Every start result, success or failure, carries the bluetooth state and
        // limitedAudioRouting.
        com.getcapacitor.PermissionState bluetooth =
            getPermissionState("bluetooth");
        ret.put("bluetooth", bluetooth.toString());
        ret.put(
            "limitedAudioRouting",
            CallHelper.requiresPermissionRequest(
                Build.VERSION.SDK_INT,
                bluetooth
            )
        );
        call.resolve(ret);
    }

    private void stopActiveCallService() {
        ActiveCallService.stopActiveCall(
            getContext()
        );
    }

    private void handleHandoffTimeout() {
        stopActiveCallProtection(
            "Native answer handoff deadline expired"
        );
    }

    private void stopActiveCallProtectionNow() {
        stopActiveCallProtection(
            "Active call protection was stopped"
        );
    }

    // Fails every pending start with the given message, or a default when it is blank. Each
    // start's timeout runnable is removed from its handler before the completion runs, so the
    // timeout cannot fire afterwards. The service is stopped even when no coordinator exists.
    private void stopActiveCallProtection(String message) {
        ActiveCallRegistry coordinator =
            activeCallStartCoordinator;
        if (coordinator != null) {
            ArrayList<PendingProtection> pending =
                coordinator.drainCalls(
                false
            );
            int callIndex = 0;
            int callCount = pending.size();
            while (callIndex < callCount) {
                PendingProtection start =
                    pending.get(callIndex++);
                String protectionMessage =
                    message == null
                            || message.trim().isEmpty()
                        ? "Active call protection is unavailable"
                        : message;
                ResultInfo result =
                    new ResultInfo(
                    false,
                    start.callId,
                    start.callType,
                    protectionMessage
                );
                if (start.timeout != null) {
                    // The cast assumes each timeout was scheduled through a HandlerExecutor, as
                    // the one built in load is.
                    HandlerExecutor executor =
                        (HandlerExecutor) start.timeout.executor;
                    executor.handler
                        .removeCallbacks((Runnable) start.timeout.task);
                }
                start.completion.accept(result);
            }
        }
        ActiveCallService.stopActiveCall(
            getContext()
        );
    }

    // Static so that logout can run without a plugin reference. With no live instance it only
    // stops the service, using the given context.
    public static void stopActiveCallProtectionForLogout(
        Context context
    ) {
        CallKitPlugin plugin = getInstance();
        if (plugin != null) {
            ActiveCallRegistry coordinator =
                plugin.activeCallStartCoordinator;
            if (coordinator != null) {
                ArrayList<PendingProtection> pending =
                    coordinator.drainCalls(false);
                int callIndex = 0;
                int callCount = pending.size();
                while (callIndex < callCount) {
                    PendingProtection start =
                        pending.get(callIndex++);
                    ResultInfo result =
                        new ResultInfo(
                        false,
                        start.callId,
                        start.callType,
                        "Active call protection cancelled by logout"
                    );
                    if (start.timeout != null) {
                        HandlerExecutor executor =
                            (HandlerExecutor) start.timeout.executor;
                        executor.handler
                            .removeCallbacks((Runnable) start.timeout.task);
                    }
                    start.completion.accept(result);
                }
            }
        }
        ActiveCallService.stopActiveCall(context);
    }

    @Override
    public void handleOnResume() {
        super.handleOnResume();

        // Only a call this plugin presented is considered.
        String callId = presentedIncomingCallId;
        if (callId == null || callId.isEmpty()) {
            return;
        }

        CallAlertState alertState = CallAlertState.instance;
        long now = System.currentTimeMillis();
        ResultCode activePresentation;
        synchronized (alertState) {
            // The state is cleaned and read under the monitor; the event is sent after releasing
            // it.
            alertState.expireIfDue(now);
            alertState.pruneTerminal(now);
            activePresentation = alertState.activeCallId
                == null
                ? null
                : new ResultCode(
                alertState.activePhase,
                alertState.activeCallId
            );
        }
        // Resume only invites the web UI to take the call back; alertState is not changed here.
        // Example: call X ringing natively in phase 1 emits web-requested for X.
        if (
            activePresentation != null
                && callId.equals(activePresentation.value)
                && activePresentation.code
                    != 3
        ) {
            notifyPresentationOwnerChanged(callId, "web-requested");
        }
    }

    @Override
    public void handleOnPause() {
        super.handleOnPause();

        String callId = presentedIncomingCallId;
        if (callId == null || callId.isEmpty()) {
            return;
        }

        CallAlertState alertState =
            CallAlertState.instance;
        long now = System.currentTimeMillis();
        PresentationClaim ownership;
        // Moves the web UI's call to a native alert when the app leaves the foreground. Terminal,
        // active, already-native, other-call and missing-id cases are rejected or left as they
        // are.
        synchronized (alertState) {
            String normalizedCallId =
                CallAlertState.normalizeId(
                    callId
                );
            if (normalizedCallId != null) {
                alertState.expireIfDue(now);
                alertState.pruneTerminal(now);
                if (
                    alertState.recentCallIds
                        .containsKey(
                            normalizedCallId
                        )
                ) {
                    ownership =
                        alertState.rejected(
                            "call_already_terminal"
                        );
                } else if (
                    normalizedCallId.equals(
                        alertState.activeCallId
                    )
                ) {
                    if (
                        alertState.activePhase
                            == 3
                    ) {
                        ownership =
                            alertState.rejected(
                                "same_call_already_active"
                            );
                    } else if (
                        alertState.activePhase
                            == 1
                    ) {
                        ownership =
                            alertState.claimResult(
                                false,
                                false,
                                "native_alert_already_owned"
                            );
                    } else {
                        // Any phase other than 3 or 1 becomes phase 1 with a fresh deadline and a
                        // new token from the counter. claimStage 2 marks the claim as not yet
                        // confirmed.
                        alertState.activate(
                            1,
                            now
                                + alertState.claimWindowMillis,
                            normalizedCallId
                        );
                        alertState.claimToken =
                            ++alertState.claimCounter;
                        alertState.claimStage = 2;
                        ownership =
                            alertState.claimResult(
                                true,
                                false,
                                "incoming_ui_moved_to_background"
                            );
                    }
                } else {
                    ownership =
                        alertState.rejected(
                            "presentation_changed"
                        );
                }
            } else {
                ownership =
                    alertState.rejected(
                        "missing_call_id"
                    );
            }
        }
        if (ownership.claimed) {
            try {
                // Owner native is announced only if confirmPresentation actually started the
                // service for this token.
                if (enqueueNativeIncomingAlert(
                    ownership,
                    callId,
                    presentedIncomingCallerId,
                    presentedIncomingCallerName,
                    presentedIncomingCallType
                )) {
                    notifyPresentationOwnerChanged(
                        callId,
                        "native"
                    );
                }
            } catch (RuntimeException e) {
                // A failed start is only logged; no owner change is sent.
                Log.e(
                    TAG,
                    "Failed to hand incoming UI alert to Android",
                    e
                );
            }
        }
    }

    private void notifyPresentationOwnerChanged(
        String callId,
        String owner
    ) {
        JSObject event = new JSObject();
        event.put("callId", callId);
        event.put("owner", owner);
        notifyListeners("presentationOwnerChanged", event);
    }
    
    @Override
    public void handleOnDestroy() {
        // Set first, so start paths that run during teardown refuse.
        pluginDestroyed = true;
        try {
            ActiveCallRegistry coordinator =
                activeCallStartCoordinator;
            if (coordinator != null) {
                // Each drained start is failed and its timeout removed before its completion runs,
                // as in stopActiveCallProtection.
                ArrayList<PendingProtection> pending =
                    coordinator.drainCalls(true);
                int callIndex = 0;
                int callCount = pending.size();
                while (callIndex < callCount) {
                    PendingProtection start =
                        pending.get(callIndex++);
                    ResultInfo result =
                        new ResultInfo(
                        false,
                        start.callId,
                        start.callType,
                        "Active call protection plugin was destroyed"
                    );
                    if (start.timeout != null) {
                        HandlerExecutor executor =
                            (HandlerExecutor) start.timeout.executor;
                        executor.handler
                            .removeCallbacks((Runnable) start.timeout.task);
                    }
                    start.completion.accept(result);
                }
            }
            ActiveCallService.stopActiveCall(
                getContext()
            );
        } catch (RuntimeException e) {
            Log.e(
                TAG,
                "Failed to stop active call protection on plugin destroy: "
                    + e.getClass().getSimpleName()
            );
        } finally {
            // Clears the static reference only if it still points to this object, so a newer
            // loaded instance stays reachable.
            if (instance.get() == this) {
                instance.clear();
            }
            // Nulling these makes later start attempts take the shutting-down branch.
            activeCallStartCoordinator = null;
            activeCallHandler = null;
            super.handleOnDestroy();
        }
    }
}
