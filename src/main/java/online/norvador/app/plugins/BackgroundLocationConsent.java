/*
 * Gates background location on a stored consent decision and funnels concurrent requests into one
 * prompt. checkBackgroundConsent reads the decision from shared preferences. It answers at once
 * when the decision is accepted, or declined without requirePermission, and otherwise queues the
 * callback under lock. Only the caller that sets dialogShowing posts a TaskRunnable to the UI
 * thread. saveBackgroundDecision stores the answer, then drains the queue and clears the flag, so
 * every waiting callback gets the same result.
 */
package online.norvador.app.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import app.color.TaskRunnable;

public abstract class BackgroundLocationConsent {
    public static final Object lock =
        new Object();
    public static final ArrayList<PluginDispatch> pendingCallbacks =
        new ArrayList<>();
    public static boolean dialogShowing = false;

    public static void checkBackgroundConsent(
        Activity activity,
        Context context,
        boolean requirePermission,
        PluginDispatch callback
    ) {
        SharedPreferences prefs = context.getSharedPreferences(
            "help_car_privacy_decisions",
            Context.MODE_PRIVATE
        );
        int version = prefs.getInt("background_location_disclosure_version", 0);
        // 1 = no decision yet, 2 = accepted, 3 = declined
        int state = 1;
        // Only format version 1 is read; any other version, including the default 0, counts as no
        // decision.
        if (version == 1) {
            String stored = prefs.getString("background_location_disclosure_decision", "");
            if ("accepted".equals(stored)) {
                state = 2;
            } else if ("declined".equals(stored)) {
                state = 3;
            }
        }

        if (state == 2) {
            callback.onResult(true);
            return;
        }

        boolean canPrompt = state == 1;
        // A decline is reopened only when the caller needs the permission; stored "declined" with
        // requirePermission false ends in onResult(false).
        boolean canRetryAfterDecline = state == 3 &&
            requirePermission;
        if (!canPrompt && !canRetryAfterDecline) {
            callback.onResult(false);
            return;
        }
        if (activity == null || activity.isFinishing()) {
            callback.onResult(false);
            return;
        }
        synchronized (lock) {
            pendingCallbacks.add(callback);
            // Later callers only join the queue and are answered when the pending prompt resolves.
            if (dialogShowing) return;
            dialogShowing = true;
        }

        activity.runOnUiThread(new TaskRunnable(18, activity, context));
    }

    public static void saveBackgroundDecision(Context context, boolean accepted) {
        context.getSharedPreferences(
                "help_car_privacy_decisions",
                Context.MODE_PRIVATE
            )
            .edit()
            .putInt(
                "background_location_disclosure_version",
                1
            )
            .putString(
                "background_location_disclosure_decision",
                accepted
                    ? "accepted"
                    : "declined"
            )
            .apply();

        ArrayList<PluginDispatch> callbacks;
        synchronized (lock) {
            // The preference write comes before this drain, and callbacks run outside the lock, so
            // a check started from a callback sees the stored decision.
            callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
            dialogShowing = false;
        }
        for (PluginDispatch callback : callbacks) {
            callback.onResult(accepted);
        }
    }
}
