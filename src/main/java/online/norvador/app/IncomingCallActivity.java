/*
 * Shows the incoming-call screen behind a session check on creation and on each new intent, and
 * handles the answer through answerCall and openMainActivity. answerCall holds
 * CallHelper.stateLock while it refuses a blank call id, an inactive session or a handoff record
 * for this call with status 4. If none of those apply, it claims the call through
 * CallAlertState.beginOutgoing and persists answer markers through CallAnswerTask under that
 * state's lock. An accepted answer may schedule a unique NativeCallHandoffWorker and starts a
 * background task. It then either asks the keyguard to dismiss or calls openMainActivity, which
 * rechecks the session, the presentation and the live CallAlertState before starting MainActivity.
 * Every refusal finishes the activity and removes its task.
 */
package online.norvador.app;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.color.TaskRunnable;

import callstart.IncomingCallNewIntentTask;

import app.callui.IncomingCallClickListener;
import app.callui.KeyguardDismissListener;

import ee.talteza.capacitor_updater.CallLocale;

import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import online.norvador.app.plugins.AcceptedCallPresentation;
import online.norvador.app.plugins.CallAlertState;
import online.norvador.app.plugins.CallAnswerTask;
import online.norvador.app.plugins.CallHelper;
import online.norvador.app.plugins.CallStartTicket;
import online.norvador.app.plugins.NorvaDorFirebaseMessagingService;
import online.norvador.app.plugins.NorvaDorUtils;
import online.norvador.app.plugins.IncomingCallTask;
import online.norvador.app.plugins.NativeCallHandoffWorker;
import online.norvador.app.plugins.PushInstallationHelper;
import online.norvador.app.plugins.CallHandoffState;

import receivers.CallStateReceiver;

public class IncomingCallActivity extends AppCompatActivity {

    private static final String TAG = "IncomingCallActivity";

    /**
     * Read by answerCall and openMainActivity, which copy them into the MainActivity intent; no
     * method of this class assigns them.
     */
    public String callerId;
    public String callerName;
    public String callType;
    public String callId;

    /**
     * onDestroy unregisters callFinishedReceiver only while this is true and then clears it.
     */
    public boolean receiverRegistered = false;
    /**
     * When true and a KeyguardManager exists, answerCall asks the keyguard to dismiss before
     * opening MainActivity on API 26 and later.
     */
    public boolean deviceLocked = false;

    /**
     * setPackage limits delivery to receivers in this app's own package; the finished call id
     * travels as the finished_call_id extra.
     */
    public static void sendCallFinishedBroadcast(Context context, String finishedCallId) {
        Intent intent = new Intent("online.norvador.app.CALL_FINISHED")
                .setPackage(context.getPackageName())
                .putExtra("finished_call_id", finishedCallId);
        context.sendBroadcast(intent);
    }

    /**
     * Constructed with 4 and this activity; its registration is tracked by receiverRegistered.
     */
    public final CallStateReceiver callFinishedReceiver = new CallStateReceiver(4, this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If runIfSessionActive returns false, the screen closes and drops its task instead of staying
        // visible.
        if (!NorvaDorFirebaseMessagingService.runIfSessionActive(this, new IncomingCallTask(this, 1))) {
            Log.w(TAG, "⏭️ Incoming call screen rejected after logout");
            finishAndRemoveTask();
            return;
        }
    }

    /**
     * Texts are English when locale.english is set and Russian otherwise. Each view is looked up
     * by id and skipped when absent, so a layout missing one view still binds the rest.
     */
    public final void bindCallUi(CallLocale locale) {
        boolean englishUi = locale.english;
        // Caller name
        TextView nameView = findViewById(R.id.caller_name);
        if (nameView != null) {
            nameView.setText(callerName);
        }
        
        // Call type
        TextView callTypeView = findViewById(R.id.call_type);
        if (callTypeView != null) {
            // Only a type equal to "video" ignoring case, such as "VIDEO", shows the video label;
            // null or any other value shows the voice label.
            String display = "video".equalsIgnoreCase(callType)
                    ? (englishUi ? "Video call" : "Видеозвонок")
                    : (englishUi ? "Voice call" : "Голосовой звонок");
            callTypeView.setText(display);
        }

        TextView incomingText = findViewById(R.id.incoming_text);
        if (incomingText != null) {
            incomingText.setText(englishUi ? "Roadway call…" : "Звонок Roadway…");
        }

        TextView answerLabel = findViewById(R.id.label_answer);
        if (answerLabel != null) {
            answerLabel.setText(englishUi ? "Answer" : "Ответить");
        }

        TextView declineLabel = findViewById(R.id.label_decline);
        if (declineLabel != null) {
            declineLabel.setText(englishUi ? "Decline" : "Отклонить");
        }

        View answerButton = findViewById(R.id.btn_answer);
        if (answerButton != null) {
            // The content description repeats the visible label so accessibility services announce
            // the same word.
            answerButton.setContentDescription(englishUi ? "Answer" : "Ответить");
            // The answer button gets IncomingCallClickListener with 0 and the decline button gets
            // it with 1.
            answerButton.setOnClickListener(new IncomingCallClickListener(this, 0));
        }

        View declineButton = findViewById(R.id.btn_decline);
        if (declineButton != null) {
            declineButton.setContentDescription(englishUi ? "Decline" : "Отклонить");
            declineButton.setOnClickListener(new IncomingCallClickListener(this, 1));
        }
    }

    @Override
    public void onDestroy() {
        // The flag guards the call because unregisterReceiver throws IllegalArgumentException for
        // a receiver that is not registered.
        if (receiverRegistered) {
            unregisterReceiver(callFinishedReceiver);
            receiverRegistered = false;
        }
        super.onDestroy();
        
        // Log audio state for debugging
        Log.i(TAG, "📞 IncomingCallActivity destroyed");
        // Any exception from reading the audio state is caught and logged, so the logging cannot
        // break destruction.
        try {
            android.media.AudioManager am = 
                (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                Log.i(TAG, "📞 Audio state on destroy - Mode: " + am.getMode() + 
                      ", SpeakerOn: " + am.isSpeakerphoneOn());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error logging audio state: " + e.getMessage());
        }
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The same session gate as onCreate, applied to each new intent delivered to this
        // instance.
        if (!NorvaDorFirebaseMessagingService.runIfSessionActive(this, new IncomingCallNewIntentTask(4, this, intent))) {
            Log.w(TAG, "⏭️ Incoming call intent rejected after logout");
            finishAndRemoveTask();
        }
    }

    /**
     * Claims the answer for the current call, schedules the native handoff
     * worker when needed and then opens MainActivity.
     */
    public final void answerCall() {
        android.util.Log.i(TAG, "\u2705 \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        android.util.Log.i(TAG, "✅ ANSWER button pressed");
        android.util.Log.i(TAG, "\u2705 \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        
        // callId is read once, so every check, the claim and the launch in this method use the
        // same value.
        String answeredCallId = callId;
        Log.i("RoadwayFCM", "\u2705 \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        Log.i("RoadwayFCM", "✅ ЗВОНОК ПРИНЯТ");
        Log.i("RoadwayFCM", "\u2705 \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        // A single timestamp serves both the claim and the answer markers.
        long answeredAt = System.currentTimeMillis();
        AcceptedCallPresentation presentation = null;
        // The same lock is held during openMainActivity's checks, so the session check and claim
        // here cannot interleave with a launch check.
        synchronized (CallHelper.stateLock) {
            // Blank means null or whitespace only; an id of "  " is refused like a missing one.
            if (answeredCallId == null || answeredCallId.trim().isEmpty()) {
                Log.w("RoadwayFCM", "⏭️ Answer rejected: missing call id");
                // Every refusal builds this presentation; its -1, 0 and -1 fail openMainActivity's
                // non-negative and positive checks.
                presentation = new AcceptedCallPresentation(
                    false,
                    answeredCallId,
                    -1L,
                    0L,
                    -1L
                );
            } else if (!CallHelper.isSessionActive(PushInstallationHelper.loadInstallationState(this))) {
                Log.w("RoadwayFCM", "⏭️ Answer rejected after logout fence");
                presentation = new AcceptedCallPresentation(
                    false,
                    answeredCallId,
                    -1L,
                    0L,
                    -1L
                );
            } else {
                // The stored handoff record is read under stateLock, so it is checked against the
                // same session state as above.
                CallHandoffState currentHandoff = CallHelper.loadHandoffState(this);
                // A handoff record for this same call with status 4 refuses the answer;
                // records for other calls do not.
                if (currentHandoff.matches(answeredCallId) && currentHandoff.status == 4) {
                    Log.w("RoadwayFCM", "⏭️ Answer rejected after native handoff deadline");
                    presentation = new AcceptedCallPresentation(
                        false,
                        answeredCallId,
                        -1L,
                        0L,
                        -1L
                    );
                } else {
                    // One-slot arrays let CallAnswerTask report back: markersSaved starts true,
                    // savedHandoff starts null, and the accepted branch reads savedHandoff[0],
                    // relying on the task to fill it.
                    boolean markersSaved[] = new boolean[]{true};
                    CallHandoffState[] savedHandoff = new CallHandoffState[1];
                    CallAlertState state = CallAlertState.instance;
                    IncomingCallTask answerBackup = new IncomingCallTask(this, 0);
                    CallAnswerTask answerTask = new CallAnswerTask(
                        answeredAt,
                        this,
                        markersSaved,
                        answeredCallId,
                        savedHandoff
                    );
                    CallStartTicket claim;
                    // The CallAlertState lock is taken inside stateLock, the same nesting order
                    // openMainActivity uses.
                    synchronized (state) {
                        claim = state.beginOutgoing(answeredCallId, answeredAt, answerBackup);
                        if (claim.accepted) {
                            // Persist the answer markers while still holding the claim lock.
                            answerTask.run();
                        }
                    }
                    // When the claim is refused, the task never ran, so no markers were written.
                    if (!claim.accepted) {
                        Log.w("RoadwayFCM", "⏭️ Answer ignored: call presentation is no longer current");
                        presentation = new AcceptedCallPresentation(
                            false,
                            answeredCallId,
                            -1L,
                            0L,
                            -1L
                        );
                    } else {
                        // Unsaved markers only log a warning; the answer still counts as accepted.
                        if (!markersSaved[0]) {
                            Log.w("RoadwayFCM", "⚠️ Native answer markers were not persisted");
                        }
                        // The id and version come from the claim; the time and generation come
                        // from the handoff record the task saved.
                        presentation = new AcceptedCallPresentation(
                            true,
                            claim.callId,
                            claim.stateVersion,
                            savedHandoff[0].answeredAt,
                            savedHandoff[0].generation
                        );
                    }
                }
            }
        }
        // Scheduling and the background thread run after both locks are released.
        if (presentation.accepted) {
            // The stored record is re-read and kept only when NorvaDorUtils.matchesSession
            // confirms it for this call id and generation.
            CallHandoffState scheduledHandoff = CallHelper.loadHandoffState(this);
            if (!NorvaDorUtils.matchesSession(
                scheduledHandoff,
                presentation.callId,
                presentation.generation
            )) {
                // Only the handoff of this call and generation may be scheduled.
                scheduledHandoff = null;
            }
            // Only status 2 schedules the handoff worker.
            if (scheduledHandoff != null
                && scheduledHandoff.status == 2) {
                // The worker is due 40 s after answeredAt, and never before now. Example:
                // answeredAt 1,000,000 and now 1,015,000 give 25,000 ms; a time already past
                // gives 0.
                long delay = Math.max(0L, scheduledHandoff.answeredAt + 40_000L - System.currentTimeMillis());
                // The worker waits for a connected network, and failed runs retry with exponential
                // backoff starting at 10 seconds.
                Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
                OneTimeWorkRequest.Builder handoffBuilder = new OneTimeWorkRequest.Builder(NativeCallHandoffWorker.class);
                handoffBuilder.setConstraints(constraints);
                // now plus the delay must fit in a long, or setInitialDelay throws.
                handoffBuilder.setInitialDelay(delay, TimeUnit.MILLISECONDS);
                handoffBuilder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10L, TimeUnit.SECONDS);
                // The worker receives the handoff's call id and generation under the keys call_id
                // and generation.
                LinkedHashMap<String, Object> handoffInput = new LinkedHashMap<>();
                handoffInput.put("call_id", scheduledHandoff.callId);
                handoffInput.put("generation", scheduledHandoff.generation);
                Data inputData = new Data.Builder().putAll(handoffInput).build();
                handoffBuilder.setInputData(inputData);
                OneTimeWorkRequest handoff = handoffBuilder.build();
                // A newer answer replaces the work scheduled for an earlier one.
                WorkManager.getInstance(getApplicationContext())
                    .enqueueUniqueWork("help-car-native-call-handoff", ExistingWorkPolicy.REPLACE, handoff);
            }
            // The accept task runs off the UI thread and starts before any keyguard or launch
            // step.
            new Thread(new TaskRunnable(
                20,
                this,
                presentation
            )).start();
        }
        // A refused answer closes the screen and its task; nothing below runs for it.
        if (!presentation.accepted) {
            Log.w(TAG, "⏭️ Stale answer action ignored");
            finishAndRemoveTask();
            return;
        }
        
        // Dismiss keyguard and open app
        KeyguardManager keyguardManager =
            (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        
        // On API 26 and later a locked device hands the rest to KeyguardDismissListener with the
        // presentation and returns. Below 26, when not locked, or without a KeyguardManager,
        // openMainActivity runs at once.
        if (deviceLocked && keyguardManager != null) {
            android.util.Log.i(TAG, "🔓 Device was locked - requesting keyguard dismiss...");
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                keyguardManager.requestDismissKeyguard(this, new KeyguardDismissListener(this, presentation));
                return;
            } else {
                openMainActivity(presentation);
            }
        } else {
            android.util.Log.i(TAG, "🔓 Device was not locked, opening MainActivity directly");
            openMainActivity(presentation);
        }
    }
    
    /**
     * Launches only if all conditions still hold under both locks. The session must be active, and
     * the presentation must be accepted for this very callId, with a non-negative version and
     * generation and a positive deadline. CallAlertState must be in phase 3, with the normalized
     * callId as its active id and a version equal to the presentation's. For example, a
     * presentation with version 5 is refused once the state has moved to 6.
     */
    public final void openMainActivity(
        AcceptedCallPresentation presentation
    ) {
        // The fields are copied once, so the checks and the intent extras see the same values.
        String launchedCallId = callId;
        String launchedCallerId = callerId;
        String launchedCallerName = callerName;
        String launchedCallType = callType;
        boolean safeToLaunch;
        synchronized (CallHelper.stateLock) {
            // && short-circuits, so an inactive session or a null presentation stops the chain
            // before any field is read.
            safeToLaunch = CallHelper.isSessionActive(
                PushInstallationHelper.loadInstallationState(this)
            ) && presentation != null
                && presentation.accepted
                && presentation.callId != null
                && presentation.callId.equals(launchedCallId)
                && presentation.stateVersion >= 0
                && presentation.deadline > 0
                && presentation.generation >= 0;
            if (safeToLaunch) {
                CallAlertState state = CallAlertState.instance;
                synchronized (state) {
                    // The raw callId is compared with the presentation and the normalized one with
                    // the state; a null from normalizeId fails the check.
                    String normalizedCallId =
                        CallAlertState.normalizeId(launchedCallId);
                    safeToLaunch = normalizedCallId != null
                        && state.activePhase == 3
                        && normalizedCallId.equals(state.activeCallId)
                        && state.stateVersion == presentation.stateVersion;
                    if (safeToLaunch) {
                        Intent mainIntent = new Intent(this, MainActivity.class);
                        mainIntent.setAction("CALL_ANSWERED");
                        mainIntent.putExtra("call_id", launchedCallId);
                        mainIntent.putExtra("caller_id", launchedCallerId);
                        mainIntent.putExtra("caller_name", launchedCallerName);
                        mainIntent.putExtra("call_type", launchedCallType);
                        // native_already_accepted tells MainActivity that this screen has already
                        // claimed the answer.
                        mainIntent.putExtra("native_already_accepted", true);
                        // SINGLE_TOP and REORDER_TO_FRONT bring an existing MainActivity forward
                        // instead of stacking another instance; NEW_TASK allows starting it from
                        // this screen's task.
                        mainIntent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        );
                        // The start request is made with both locks still held, so the state
                        // cannot change between the last check and the request.
                        startActivity(mainIntent);
                    }
                }
            }
        }
        if (!safeToLaunch) {
            Log.w(TAG, "⏭️ Stale accepted-call launch rejected");
            finishAndRemoveTask();
            return;
        }
        // A successful launch only finishes this activity and keeps its task, unlike the refusal
        // path.
        finish();
    }
}
