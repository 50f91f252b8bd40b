/*
 * Static helpers used around native call handling and location verification: they choose how an
 * incoming-call notification is shown, classify and check location fixes by source label,
 * trilaterate a position from Wi-Fi RTT ranges, check a quarantine batch response against its
 * request, keep call handoff state in the "native_call_handoff" preferences, pick a playable
 * system ringtone, post a chat message and format crash text. loadHandoffState,
 * expireAnsweredHandoff and confirmHandoff are static synchronized, so they share the class lock,
 * and the last two read and rewrite the stored state inside it through saveHandoffState. The
 * location helpers build on each other: evaluateFix uses isValidFix and isRadioSource, and
 * solveLocationFix uses projectToMeters, computeWeight and median.
 */
package online.norvador.app.plugins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.getcapacitor.PermissionState;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.core.app.NotificationCompat;

import app.color.FixResult;
import presentation.PresentationDecision;

public abstract class CallHelper {
    // System sound types tried in order when resolving a ringtone.
    public static final int[] SOUND_TYPES = {
        RingtoneManager.TYPE_RINGTONE,
        RingtoneManager.TYPE_NOTIFICATION,
        RingtoneManager.TYPE_ALARM
    };
    public static final Object stateLock = new Object();
    public static final Object pendingLock = new Object();

    /**
     * Picks one of four presentations for an incoming-call notification, applies it to the builder
     * and returns its code. The checks run in a fixed order and the first one that fails wins: app
     * notifications off gives (3,3), channel blocked gives (4,4), remote config off gives (2,1),
     * and API 34+ without full-screen access gives (2,2). Otherwise the result is (1,1). Mode 1
     * sets the full-screen intent, mode 2 is a heads-up fallback that may add a settings action,
     * and modes 3 and 4 only log an error.
     */
    public static int configureFullScreenPresentation(
        Context context,
        NotificationCompat.Builder builder,
        PendingIntent fullScreenIntent,
        String channelId,
        int settingsRequestCode
    ) {
        boolean fullScreenConfigured;
        try {
            String configured = NorvaDorUtils.getRemoteConfigString(context, "calls.showFullScreenIntent");
            // A missing value counts as enabled. Otherwise only a value that parses as true in any
            // case, or "1", enables it. For example, "yes" or "0" disables it and leads to
            // decision (2,1).
            fullScreenConfigured = configured == null
                || Boolean.parseBoolean(configured)
                || "1".equals(configured)
                || "true".equalsIgnoreCase(configured);
        } catch (Exception exception) {
            Log.w("RemoteConfigBridge",
                "Error getting boolean calls.showFullScreenIntent: " + exception.getMessage());
            // If the config read fails, full-screen stays enabled, so a config error never
            // downgrades the presentation on its own.
            fullScreenConfigured = true;
        }

        boolean specialAccessAllowed = true;
        // canUseFullScreenIntent exists only from API 34. Below that, specialAccessAllowed stays
        // true. A missing manager or a failing query counts as denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager nm =
                context.getSystemService(NotificationManager.class);
            if (nm == null) {
                Log.w("IncomingCallPresentation", "NotificationManager unavailable; denying full-screen intent");
                specialAccessAllowed = false;
            } else {
                try {
                    specialAccessAllowed = nm.canUseFullScreenIntent();
                } catch (RuntimeException exception) {
                    Log.w("IncomingCallPresentation", "Unable to query full-screen intent capability", exception);
                    specialAccessAllowed = false;
                }
            }
        }

        int sdkInt = Build.VERSION.SDK_INT;
        // Starts as false, so a missing NotificationManager or a failing query ends in blocked
        // mode 3.
        boolean appNotificationsAllowed = false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            try {
                appNotificationsAllowed = manager.areNotificationsEnabled();
            } catch (RuntimeException exception) {
                Log.w("IncomingCallPresentation", "Unable to query app notification capability", exception);
                appNotificationsAllowed = false;
            }
        }
        boolean channelImportanceAllowed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                try {
                    android.app.NotificationChannel channel =
                        notificationManager.getNotificationChannel(channelId);
                    // A channel that does not exist yet (null) counts as allowed, and only
                    // IMPORTANCE_NONE blocks it. An exception leaves the flag false, which leads
                    // to mode 4. Before API 26 there are no channels, so the else branch allows
                    // it.
                    channelImportanceAllowed =
                        channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                } catch (RuntimeException exception) {
                    Log.w("IncomingCallPresentation", "Unable to query incoming-call notification channel", exception);
                }
            }
        } else {
            channelImportanceAllowed = true;
        }

        PresentationDecision decision;
        // Because the checks are ordered, disabled app notifications are reported even when the
        // channel is also blocked. The API 34 access check only matters once notifications, the
        // channel and the remote config all pass.
        if (!appNotificationsAllowed) {
            decision = new PresentationDecision(3, 3);
        } else if (!channelImportanceAllowed) {
            decision = new PresentationDecision(4, 4);
        } else if (!fullScreenConfigured) {
            decision = new PresentationDecision(2, 1);
        } else if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !specialAccessAllowed) {
            decision = new PresentationDecision(2, 2);
        } else {
            decision = new PresentationDecision(1, 1);
        }
        int requiredSettings = decision.requiredSettings;
        int mode = decision.mode;
        int result;
        // Maps mode 1, 2 and 3 to the same number, and anything else to 4.
        switch (mode - 1) {
            case 0:
                result = 1;
                break;
            case 1:
                result = 2;
                break;
            case 2:
                result = 3;
                break;
            default:
                result = 4;
                break;
        }

        // The content intent is set in every mode, including the blocked ones, so a notification
        // that does show still opens the same target when tapped.
        builder.setContentIntent(fullScreenIntent);
        if (mode != 3 && mode != 4) {
            if (mode == 1) {
                builder.setFullScreenIntent(fullScreenIntent, true);

                Log.i("IncomingCallPresentation", "Incoming call presentation: full-screen intent allowed");
                // Returns early, so the full-screen path never gets the settings action.
                return result;
            }
            Log.i("IncomingCallPresentation", "Incoming call presentation: high-priority heads-up fallback");

            // Decision (2,1), where remote config turned full-screen off, skips the action. Only
            // (2,2), the missing API 34 access, can get a shortcut to the settings screen.
            if (requiredSettings != 1) {
                PendingIntent settingsIntent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    Intent settings = new Intent(
                        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + context.getPackageName())
                    );
                    settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Some devices may not have this settings screen. In that case no
                    // PendingIntent is built and the notification stays a plain heads-up.
                    if (settings.resolveActivity(context.getPackageManager()) != null) {
                        // settingsRequestCode keeps this PendingIntent apart from the app's
                        // others. FLAG_UPDATE_CURRENT refreshes an existing one with the same
                        // code, and FLAG_IMMUTABLE declares that it cannot be changed by the
                        // receiver, which API 31+ requires.
                        settingsIntent = PendingIntent.getActivity(
                            context,
                            settingsRequestCode,
                            settings,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        );
                    } else {
                        Log.w("IncomingCallPresentation",
                            "Full-screen intent settings screen is unavailable");
                    }
                }
                if (settingsIntent != null) {
                    builder.addAction(
                        android.R.drawable.ic_menu_preferences,
                        "Разрешить полный экран",
                        settingsIntent
                    );
                }
            }
            return result;
        }

        // Only modes 3 and 4 reach this point. The log line holds the result code and the name of
        // the setting the user must turn back on.
        StringBuilder message = new StringBuilder("Incoming call presentation blocked: ")
            .append(result)
            .append("; requiredSettings=");
        String requiredSettingsName;
        switch (requiredSettings) {
            case 1:
                requiredSettingsName = "NONE";
                break;
            case 2:
                requiredSettingsName = "FULL_SCREEN";
                break;
            case 3:
                requiredSettingsName = "APP_NOTIFICATIONS";
                break;
            case 4:
                requiredSettingsName = "CHANNEL_NOTIFICATIONS";
                break;
            default:
                // Any requiredSettings value outside 1..4 throws a NullPointerException here.
                throw null;
        }
        Log.e("IncomingCallPresentation", message.append(requiredSettingsName).toString());
        return result;
    }

    /**
     * A session stays active until its registration state is marked unregistered.
     */
    public static boolean isSessionActive(PushRegistrationState state) {
        return !state.unregistered;
    }

    /**
     * Returns a variance rather than a weight: the squared distance error plus the squared
     * position error, each raised to at least 1. For example, errors 2 and 0.5 give 4 + 1 = 5, and
     * the smallest possible result is 2. solveLocationFix adds two samples' values and inverts the
     * sum.
     */
    public static double computeWeight(RttRangeSample sample) {
        double variance = Math.max(1.0, sample.distanceError * sample.distanceError)
            + Math.max(1.0, sample.positionError * sample.positionError);
        return variance;
    }

    public static boolean isValidFix(
        double latitude,
        double longitude,
        float accuracy,
        int position,
        boolean mocked
    ) {
        // Mocked fixes always fail. NaN and infinite values fail the isFinite checks. Accuracy
        // must be strictly positive, and position is a score that must lie in 0..100 inclusive.
        return !mocked
            && Double.isFinite(latitude)
            && latitude >= -90
            && latitude <= 90
            && Double.isFinite(longitude)
            && longitude >= -180
            && longitude <= 180
            && Float.isFinite(accuracy)
            && accuracy > 0
            && position >= 0
            && position <= 100;
    }

    /**
     * Uses a local equirectangular projection around the origin and returns {easting, northing} in
     * metres. For example, a latitude difference of 0.001° gives about 0.001 × π/180 × 6371000 ≈
     * 111.2 m north.
     */
    public static double[] projectToMeters(
        double latitude,
        double longitude,
        double originLatitude,
        double originLongitude
    ) {
        double radius = 6371000.0;
        double northing = Math.toRadians(latitude - originLatitude) * radius;
        double easting = Math.toRadians(longitude - originLongitude) * radius;
        // East-west distance shrinks with the cosine of the origin latitude. At 60° the easting is
        // halved.
        return new double[] { Math.cos(Math.toRadians(originLatitude)) * easting, northing };
    }

    public static boolean isDerivedAnchor(String source) {
        if (source == null) return false;
        String normalized = source.toLowerCase(Locale.US);
        // Matching ignores case: for example, "Cache-WiFi" and "GPS_fallback" both count as
        // derived. The exact names "prediction", "inertial_nav", "cache" and "cached" also match.
        return "prediction".equals(normalized) ||
               "inertial_nav".equals(normalized) ||
               normalized.startsWith("cache_") || normalized.startsWith("cache-") ||
               normalized.endsWith("_fallback") || normalized.endsWith("-fallback") ||
               "cache".equals(normalized) || "cached".equals(normalized);
    }

    public static boolean isGpsSource(String source) {
        if (source == null) return false;
        String normalized = source.toLowerCase(Locale.US);
        // "gps-strict-unanchored" also matches here through the "gps-" prefix, so callers that
        // need to tell it apart must test for it first.
        return "gps".equals(normalized) || normalized.startsWith("gps_") || normalized.startsWith("gps-");
    }

    public static boolean isNetworkProvider(String source) {
        if (source == null) return false;
        String normalized = source.toLowerCase(Locale.US);
        return "network".equals(normalized)
            || normalized.startsWith("network-")
            || normalized.startsWith("network_");
    }

    /**
     * A non-independent fix is always "unverified". GPS is tested before the derived labels, so
     * "gps_fallback" becomes "cross_validated_gnss". A null source is treated as empty and ends as
     * "independent_anchor".
     */
    public static String classifyAnchor(String source, boolean independent) {
        if (!independent) return "unverified";
        String normalized = source == null ? "" : source.toLowerCase(Locale.US);
        if (isGpsSource(normalized)) return "cross_validated_gnss";
        if (isDerivedAnchor(normalized)) return "derived_trusted_anchor";
        return "independent_anchor";
    }

    // Status 1 accepts the fix; any other status names the check that rejected it.
    public static FixResult evaluateFix(
        LocationState current,
        long signalId,
        LocationSignal signal,
        long signalTime,
        long previousSignalTime,
        boolean patchWindow,
        long fixId,
        long fixTime,
        long previousFixTime,
        String source,
        boolean independent,
        boolean fixVerified,
        double latitude,
        double longitude,
        float accuracy,
        int position,
        boolean bothSensors
    ) {
        // A null state is replaced by a zeroed anchor (id 0, time 0), so the anchor comparisons
        // below still work. Every rejection returns this state unchanged.
        LocationState safeCurrent = current == null ? new LocationState(0L, 0L) : current;
        // Status 2: the signal is missing, not verified, or carries a different id from the one
        // passed in.
        if (signal == null || !signal.isVerified() || signal.id != signalId) {
            return new FixResult(safeCurrent, 2, null, 6);
        }
        // Status 3: the signal and fix timestamps do not form a completed match under
        // NorvaDorUtils.isCompletedMatch.
        if (!NorvaDorUtils.isCompletedMatch(
            signalTime,
            previousSignalTime,
            patchWindow,
            fixTime,
            fixId)) {
            return new FixResult(safeCurrent, 3, null, 6);
        }
        // Only independent fixes that are not yet verified and have a source can be accepted.
        // Dependent fixes, fixes already marked verified and null sources all fall through to
        // status 4.
        if (independent && !fixVerified && source != null) {
            String trimmed = source.trim();
            String normalized = trimmed.toLowerCase(Locale.US);
            // The fingerprint prefixes are listed here because isRadioSource rejects them.
            // Fingerprint labels and raw wifi, cell or network labels therefore both qualify.
            boolean radioVerified =
                normalized.startsWith("unified-fingerprint") ||
                normalized.startsWith("wifi-fingerprint") ||
                normalized.startsWith("cell-fingerprint") ||
                isRadioSource(normalized);
            // isValidFix bounds its fourth argument to 0..100, so together with this check
            // position must be in 50..100. accuracy must be finite and positive.
            boolean radioFix =
                position >= 50 && isValidFix(latitude, longitude, accuracy, position, false);
            if (radioVerified && radioFix) {
                // The allowed gap between this fix and the previous one doubles from 60 s to 120 s
                // when both sensors are present. It is measured with NorvaDorUtils.elapsedSince,
                // and a longer gap gives status 5.
                long maximumGapMs = bothSensors ? 120_000L : 60_000L;
                if (NorvaDorUtils.elapsedSince(fixTime, previousFixTime) > maximumGapMs) {
                    return new FixResult(safeCurrent, 5, null, 6);
                }
                // Status 6 rejects a fix for the same signal that does not come after the stored
                // anchor time. For example, with anchorTime 1000, a fixTime of 1000 or 900 is
                // refused, so one signal cannot be replayed.
                if (safeCurrent.anchorId == signalId && fixTime <= safeCurrent.anchorTime) {
                    return new FixResult(safeCurrent, 6, null, 6);
                }

                // On success the anchor moves to (signalId, fixTime). The exact label
                // "wifi_rtt_verified" is kept as it is. Labels starting with "unified-fingerprint"
                // or "wifi" become "wifi", and the rest (cell, network, cell-fingerprint,
                // fingerprint-crossvalidated) become "network".
                return new FixResult(
                    new LocationState(signalId, fixTime),
                    1,
                    "wifi_rtt_verified".equals(normalized)
                        ? "wifi_rtt_verified"
                        : normalized.startsWith("unified-fingerprint") ||
                              normalized.startsWith("wifi")
                            ? "wifi"
                            : "network",
                    6
                );
            }
        }
        return new FixResult(safeCurrent, 4, null, 6);
    }

    public static boolean isRecentFix(
        long observationTime,
        long previousLocation,
        long now,
        long freshness,
        boolean placementChecked,
        boolean insideRoute
    ) {
        // The fix is never recent unless placement was checked, the device is outside the route
        // and the freshness window is not negative.
        if (!placementChecked || insideRoute || freshness < 0) return false;
        // Takes the earlier of the two timestamps when both are positive. A zero observation time
        // gives 0, which fails the check below.
        long fixTime = minPositive(observationTime, previousLocation);
        // Allows a timestamp up to 10 s ahead of now. For example, with now = 100000 and fixTime =
        // 105000, both conditions hold because now − fixTime is negative.
        return fixTime > 0
            && now + 10_000L >= fixTime
            && now - fixTime <= freshness;
    }

    /**
     * The strict label is tested before the GPS one because "gps-strict-unanchored" also matches
     * isGpsSource's "gps-" prefix.
     */
    public static String classifyVerification(String source, boolean independent) {
        if (!independent) return "unverified";
        if (isStrictUnanchoredGnss(source)) return "strict_unanchored_gnss";
        if (isGpsSource(source)) return "independent_radio_cross_validation";
        if (isDerivedAnchor(source)) return "derived_trusted_anchor";
        return "independent_anchor";
    }

    public static boolean isRadioSource(String source) {
        if (source == null) return false;
        String normalized = source.toLowerCase(Locale.US);
        // Fingerprint labels are not treated as raw radio sources.
        if (normalized.startsWith("wifi-fingerprint") ||
            normalized.startsWith("cell-fingerprint") ||
            normalized.startsWith("unified-fingerprint")) return false;
        // These are prefix matches, so "cellular", "network_x" and "wifi_rtt_verified" all count
        // as radio sources.
        return normalized.startsWith("wifi") || normalized.startsWith("cell") ||
            normalized.startsWith("network") ||
            normalized.startsWith("fingerprint-crossvalidated");
    }

    public static boolean isStrictUnanchoredGnss(String source) {
        return source != null
            && "gps-strict-unanchored".equals(source.toLowerCase(Locale.US));
    }

    public static boolean isRadioFallback(String source, boolean explicitRadio) {
        // Plain network-provider labels are not a radio fallback unless explicitRadio is set. For
        // example, "wifi" → true and "network" → false.
        return explicitRadio || (isRadioSource(source) && !isNetworkProvider(source));
    }

    public static boolean isSuccessStatus(int status) {
        // 207 and 422 count as success because isQuarantineBatchValid expects them for mixed and
        // fully rejected batches.
        return status == 200 || status == 207 || status == 422;
    }

    public static boolean isSafeHeaderValue(String value) {
        // A CR or LF would end the header line early, so either one rejects the value. Empty
        // values and values over 8192 characters are rejected too.
        return value != null
            && !value.isEmpty()
            && value.length() <= 8_192
            && value.indexOf('\r') < 0
            && value.indexOf('\n') < 0;
    }

    /**
     * Checks a server reply for a quarantine batch against what was sent. requestedCount must be
     * exactly 3. The batch id must be a UUID equal to the requested one, and the transport must be
     * "wifi" or "cell" and equal the inferred transport. retryAfter must equal quarantinedFixes,
     * and the counts must add up to totalFixes and match both list sizes.
     */
    public static boolean isQuarantineBatchValid(
        int status,
        int requestedCount,
        String kind,
        String batchId,
        String requestedBatchId,
        String inferredTransport,
        String transport,
        String outcome,
        boolean hasAcceptedFixes,
        boolean hasRejectedFixes,
        int totalFixes,
        int retryAfter,
        int quarantinedFixes,
        int rejectedFixes,
        List<String> requestIds,
        ArrayList<QuarantineEntry> entries
    ) {
        // The null-sensitive checks come after isUuid and the transport whitelist, so a null
        // batchId or transport fails before equals is called on it.
        if (!isSuccessStatus(status)
            || requestedCount != 3
            || !"durable_quarantine".equals(kind)
            || !isUuid(batchId)
            || !batchId.equals(requestedBatchId)
            || !("wifi".equals(transport) || "cell".equals(transport))
            || !transport.equals(inferredTransport)
            || !"admitted".equals(outcome)
            || totalFixes <= 0
            || totalFixes != requestIds.size()
            || totalFixes != entries.size()
            || retryAfter != quarantinedFixes
            || quarantinedFixes < 0
            || rejectedFixes < 0
            || totalFixes != quarantinedFixes + rejectedFixes) {
            return false;
        }

        // Since totalFixes is positive and equals quarantined plus rejected, the counts fall into
        // exactly one case. No quarantined fixes needs 422 with neither flag set. Both counts
        // above zero needs 207 with both flags. All fixes quarantined needs 200 with the accepted
        // flag only.
        boolean allQuarantined = quarantinedFixes == 0 && rejectedFixes == totalFixes;
        boolean mixed = quarantinedFixes > 0 && rejectedFixes > 0;
        boolean allAccepted = quarantinedFixes == totalFixes && rejectedFixes == 0;
        if (!allQuarantined && !mixed && !allAccepted) return false;
        if (allQuarantined && (status != 422 || hasAcceptedFixes || hasRejectedFixes)) return false;
        if (mixed && (status != 207 || !hasAcceptedFixes || !hasRejectedFixes)) return false;
        if (allAccepted && (status != 200 || !hasAcceptedFixes || hasRejectedFixes)) return false;

        // These sets reject a duplicate server id or call id anywhere in the batch.
        java.util.HashSet<String> seenServerIds = new java.util.HashSet<>();
        java.util.HashSet<String> seenCallIds = new java.util.HashSet<>();
        int observedQuarantined = 0;
        int observedRejected = 0;

        for (int index = 0; index < entries.size(); index++) {
            QuarantineEntry entry = entries.get(index);
            if (entry == null) return false;

            // requestIds.size() was checked to equal entries.size(), so this index is in range.
            String callId = requestIds.get(index);
            String entryStatus = entry.status;
            String serverId = entry.id;
            String echoedCallId = entry.callId;

            // Each entry must echo the request's call id at the same position and report its own
            // list index. For example, entry 1 must carry index 1 and requestIds.get(1).
            if (!isUuid(serverId)
                || !seenServerIds.add(serverId)
                || !isUuid(echoedCallId)
                || !echoedCallId.equals(callId)
                || !seenCallIds.add(echoedCallId)
                || entry.index != index) return false;

            // A quarantined entry must have no reason. A rejected entry must have a non-empty
            // reason. Any other status fails the whole batch.
            if ("quarantined".equals(entryStatus)) {
                if (entry.reason != null) return false;
                observedQuarantined++;
            } else if ("rejected".equals(entryStatus)) {
                if (entry.reason == null || entry.reason.isEmpty()) return false;
                observedRejected++;
            } else return false;
        }

        // The counts found in the entries must match the declared totals, not just add up to the
        // same sum.
        return observedQuarantined == quarantinedFixes && observedRejected == rejectedFixes;
    }

    // Weighted least-squares trilateration over at least three range samples.
    public static PositionFix solveLocationFix(ArrayList<RttRangeSample> input) {
        // Null samples are skipped. So are samples with an invalid coordinate, a range outside (0,
        // 200] m, or a negative or non-finite error. The input list itself is never changed.
        ArrayList<RttRangeSample> samples = new ArrayList<>();
        for (RttRangeSample sample : input) {
            if (sample == null) continue;
            if (!NorvaDorUtils.isValidCoordinate(sample.latitude, sample.longitude)
                || !Double.isFinite(sample.distance)
                || sample.distance <= 0
                || sample.distance > 200
                || !Double.isFinite(sample.distanceError)
                || sample.distanceError < 0
                || !Double.isFinite(sample.positionError)
                || sample.positionError < 0) continue;
            samples.add(sample);
        }
        // Two ranges cannot fix a unique position in the plane, so fewer than three usable samples
        // return null.
        if (samples.size() < 3) return null;

        // The nearest sample becomes the reference that the other range equations are subtracted
        // from.
        samples.sort(Comparator.comparingDouble(v -> v.distance));
        RttRangeSample reference = samples.get(0);
        // The mean of the sample coordinates is used as origin, so the projection error stays
        // small around the access points.
        double originLatitude = samples.stream().mapToDouble(v -> v.latitude).average().orElse(0);
        double originLongitude = samples.stream().mapToDouble(v -> v.longitude).average().orElse(0);
        double cosine = Math.cos(Math.toRadians(originLatitude));
        // Near the poles the cosine tends to zero, and dividing by it when converting easting back
        // to longitude would blow up.
        if (Math.abs(cosine) < 0.000001) return null;

        double[] first = projectToMeters(
            reference.latitude,
            reference.longitude,
            originLatitude,
            originLongitude
        );
        double aa = 0, ab = 0, bb = 0, ca = 0, cb = 0;
        // Subtracting the reference circle equation from each other sample's gives a linear
        // equation x·E + y·N = c. Here x = 2(xi − x0), y = 2(yi − y0) and c = xi² + yi² − x0² −
        // y0² + r0² − ri². The loop accumulates the weighted 2×2 normal matrix (aa, ab, bb) and
        // the right-hand side (ca, cb).
        for (int index = 1; index < samples.size(); index++) {
            RttRangeSample sample = samples.get(index);
            double[] point = projectToMeters(
                sample.latitude,
                sample.longitude,
                originLatitude,
                originLongitude
            );
            double x = 2 * (point[0] - first[0]);
            double y = 2 * (point[1] - first[1]);
            double c = point[1] * point[1]
                + (point[0] * point[0] + (reference.distance * reference.distance - sample.distance * sample.distance))
                - first[0] * first[0] - first[1] * first[1];
            // Each computeWeight value is at least 2, so the sum is at least 4 and the floor of 1
            // never binds. For example, two samples with zero errors give 1 / (2 + 2) = 0.25.
            double weight = 1 / Math.max(
                1,
                computeWeight(reference) + computeWeight(sample)
            );
            aa += weight * x * x;
            ab += weight * x * y;
            bb += weight * y * y;
            ca += weight * x * c;
            cb += weight * y * c;
        }

        // The determinant of the normal matrix. It is zero or negative when the points are
        // collinear and the position cannot be solved.
        double denominator = aa * bb - ab * ab;
        if (!Double.isFinite(denominator) || denominator <= 0 || aa <= 0 || bb <= 0) return null;
        // det / (aa·bb) equals 1 − ab²/(aa·bb) and lies in (0, 1]. A value below 0.001 means the
        // geometry is close to collinear, so the fix is dropped.
        double conditionRatio = denominator / (aa * bb);
        if (!Double.isFinite(conditionRatio) || conditionRatio < 0.001) return null;
        // Solves the 2×2 system by Cramer's rule for the local east and north offsets in metres.
        double easting = (bb * ca - ab * cb) / denominator;
        double northing = (aa * cb - ab * ca) / denominator;
        if (!Double.isFinite(easting) || !Double.isFinite(northing)) return null;

        // The residual covers every sample, including the reference.
        double residual = 0;
        ArrayList<Double> distanceErrors = new ArrayList<>();
        ArrayList<Double> positionErrors = new ArrayList<>();
        for (RttRangeSample sample : samples) {
            double[] point = projectToMeters(
                sample.latitude,
                sample.longitude,
                originLatitude,
                originLongitude
            );
            double distance = Math.hypot(easting - point[0], northing - point[1]);
            double error = distance - sample.distance;
            residual += error * error;
            distanceErrors.add(sample.distanceError);
            positionErrors.add(sample.positionError);
        }
        double rmse = Math.sqrt(residual / samples.size());
        double medianDistanceError = median(distanceErrors);
        double medianPositionError = median(positionErrors);
        // The allowed RMSE is 3 × median distance error + median position error, clamped to 8..30
        // m. For example, medians 2 and 1 give 7, which is raised to 8.
        double maximumResidual = Math.max(8, Math.min(30, medianDistanceError * 3 + medianPositionError));
        if (!Double.isFinite(rmse) || rmse > maximumResidual) return null;

        // Reverses projectToMeters, dividing easting by the same cosine that was checked to be
        // away from zero.
        double latitude = originLatitude
            + Math.toDegrees(northing / 6371000);
        double longitude = originLongitude
            + Math.toDegrees(easting / (6371000 * cosine));
        if (!NorvaDorUtils.isValidCoordinate(latitude, longitude)) return null;
        // Accuracy combines the median errors and the RMSE as sqrt(pos² + dist² + rmse²), clamped
        // to 3..100 m. For example, 1, 2 and 2 give 3.
        double accuracy = Math.max(
            3,
            Math.min(100, Math.sqrt(medianPositionError * medianPositionError + (medianDistanceError * medianDistanceError + rmse * rmse)))
        );
        return new PositionFix(latitude, longitude, accuracy, rmse, conditionRatio, samples.size());
    }

    /**
     * Sorts a copy, so the caller's list keeps its order. An even size averages the two middle
     * values. An empty list throws because index −1 is read, but solveLocationFix always passes at
     * least three values.
     */
    public static double median(ArrayList<Double> values) {
        ArrayList<Double> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        int size = sorted.size();
        int center = size / 2;
        return size % 2 == 0
            ? (sorted.get(center - 1) + sorted.get(center)) / 2
            : sorted.get(center);
    }

    /**
     * Trims the value and lowercases it with Locale.ROOT. Null, empty, "audio" and "voice" all
     * give "audio", and "video" gives "video". Any other value throws IllegalArgumentException.
     */
    public static String normalizeCallType(String type) {
        String normalized;
        if (type == null) {
            normalized = "audio";
        } else {
            normalized = type.trim().toLowerCase(Locale.ROOT);
        }
        if (normalized.isEmpty() || "audio".equals(normalized) || "voice".equals(normalized)) {
            return "audio";
        }
        if (!"video".equals(normalized)) {
            throw new IllegalArgumentException("Unsupported call type");
        }
        return "video";
    }

    // Keeps only objects that carry a non-empty "id"; malformed input yields an empty array.
    public static JSONArray parseIdentifiedEntries(String json) {
        if (json == null || json.isEmpty()) {
            return new JSONArray();
        }
        try {
            JSONArray source = new JSONArray(json);
            JSONArray result = new JSONArray();
            for (int index = 0; index < source.length(); index++) {
                // Non-object elements give null from optJSONObject and are skipped. A missing id
                // defaults to empty and is dropped the same way.
                JSONObject item = source.optJSONObject(index);
                if (item != null && !item.optString("id", "").isEmpty()) {
                    result.put(item);
                }
            }
            return result;
        } catch (Throwable ignored) {
            return new JSONArray();
        }
    }

    /**
     * Stores status by name. A missing record loads as NONE, generation 0, a null call id and
     * answeredAt 0. Using the application context means every caller reads the same preferences
     * file.
     */
    public static synchronized CallHandoffState loadHandoffState(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
            .getSharedPreferences("native_call_handoff", Context.MODE_PRIVATE);
        // Unknown stored status falls back to NONE.
        int status = 1;
        try {
            status = CallStatusCodes.statusFromName(preferences.getString("status", "NONE"));
        } catch (IllegalArgumentException ignored) {
        }
        long generation = preferences.getLong("generation", 0L);
        String callId = preferences.getString("call_id", null);
        long answeredAt = preferences.getLong("answered_at", 0L);
        return new CallHandoffState(status, generation, answeredAt, callId);
    }

    /**
     * Not synchronized itself. The read-modify-write paths in this class call it while holding the
     * class lock from their synchronized methods.
     */
    public static void saveHandoffState(Context context, CallHandoffState state) {
        SharedPreferences.Editor editor = context.getApplicationContext()
            .getSharedPreferences("native_call_handoff", Context.MODE_PRIVATE)
            .edit()
            .putLong("generation", state.generation);
        int status = state.status;
        editor = editor.putString("status", CallStatusCodes.policyStatusName(status));
        // Status 1 removes the call id and answer time, so the next load returns null and 0 for
        // them.
        if (status == 1) {
            editor.remove("call_id").remove("answered_at");
        } else {
            editor.putString("call_id", state.callId).putLong("answered_at", state.answeredAt);
        }
        // commit writes synchronously and reports the result. A failed write throws, so callers
        // never carry on believing state was saved when it was not.
        if (!editor.commit()) {
            throw new IllegalStateException("Native call handoff state was not persisted");
        }
    }

    // Marks an answered handoff as timed out after 40 s and returns it, or null.
    public static synchronized CallHandoffState expireAnsweredHandoff(
        Context context,
        String callId,
        long generation,
        long now
    ) {
        CallHandoffState current = loadHandoffState(context);
        CallHandoffState next = current;
        // Status 2 is an answered handoff. It becomes 4 once 40 s have passed since answeredAt:
        // for example, answeredAt 1000 expires at now ≥ 41000. The handoff must match the given
        // call id and generation.
        if (NorvaDorUtils.matchesSession(current, callId, generation)
            && current.status == 2
            && now >= 40000L + current.answeredAt) {
            next = new CallHandoffState(4, current.generation, current.answeredAt, current.callId);
        }
        if (next != current) {
            saveHandoffState(context, next);
        }
        // The state is returned whenever the matching handoff is in status 4 after this call,
        // including one that had already expired before it. Otherwise the result is null.
        return !NorvaDorUtils.matchesSession(next, callId, generation) || next.status != 4 ? null : next;
    }

    /**
     * Returns 1 when the stored handoff is for another call, and 3 when it is neither answered (2)
     * nor confirmed (3). Otherwise it returns 2 and the state moves to or stays at 3. A repeated
     * confirm is therefore harmless.
     */
    public static synchronized int confirmHandoff(Context context, String callId) {
        CallHandoffState state = loadHandoffState(context);
        if (!state.matches(callId)) {
            return 1;
        }
        if (state.status == 3) {
            return 2;
        }
        if (state.status != 2) {
            return 3;
        }
        if (NorvaDorUtils.matchesSession(state, callId, state.generation) && state.status == 2) {
            state = new CallHandoffState(3, state.generation, state.answeredAt, state.callId);
        }
        // This also rewrites an unchanged state. A failed commit throws IllegalStateException to
        // the caller.
        saveHandoffState(context, state);
        return 2;
    }

    // Tries the configured sound of each type first, then the system default for it.
    public static Ringtone resolveSystemRingtone(Context service) {
        // Tries ringtone, notification and alarm sounds in that order and returns the first one
        // that loads. Null means none of them could be played.
        for (int index = 0; index < SOUND_TYPES.length; index++) {
            int type = SOUND_TYPES[index];
            Uri uri = null;
            String setting = null;
            if (type == RingtoneManager.TYPE_RINGTONE) {
                setting = "ringtone";
            } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
                setting = "notification_sound";
            } else if (type == RingtoneManager.TYPE_ALARM) {
                setting = "alarm_alert";
            }
            if (setting != null) {
                try {
                    String configured = Settings.System.getString(service.getContentResolver(), setting);
                    // A blank setting is treated as unset. A read failure is logged, and both
                    // cases fall back to RingtoneManager's default URI for the type.
                    if (configured != null && !configured.trim().isEmpty()) {
                        uri = Uri.parse(configured);
                    }
                } catch (RuntimeException exception) {
                    Log.w("CallRingingService", "Unable to read configured system sound type=" + type, exception);
                }
            }
            if (uri == null) {
                try {
                    uri = RingtoneManager.getActualDefaultRingtoneUri(service, type);
                } catch (RuntimeException exception) {
                    Log.w("CallRingingService", "Unable to resolve actual system ringtone type=" + type, exception);
                }
            }
            if (uri != null) {
                Ringtone ringtone = loadRingtone(service, uri, type);
                if (ringtone != null) {
                    return ringtone;
                }
            }
        }
        return null;
    }

    public static Ringtone loadRingtone(Context service, Uri uri, int type) {
        String normalized = uri.toString().toLowerCase(Locale.ROOT);
        // External content URIs need media read permission: READ_MEDIA_AUDIO on API 33+ and
        // READ_EXTERNAL_STORAGE below. Without it the method returns null, so the caller moves on
        // to the next sound type.
        if ("content".equalsIgnoreCase(uri.getScheme())
            && normalized.contains("/external")
            && service.checkSelfPermission(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? "android.permission.READ_MEDIA_AUDIO"
                : "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            Log.w("CallRingingService",
                "Configured ringtone type=" + type + " is external and unreadable; trying fallback");
            return null;
        }
        try {
            // getRingtone may return null. That case and both exception types end as null, which
            // the caller reads as "try the next type".
            Ringtone ringtone = RingtoneManager.getRingtone(service, uri);
            if (ringtone != null) {
                Log.i("CallRingingService", "Resolved playable system ringtone type=" + type);
            }
            return ringtone;
        } catch (SecurityException exception) {
            Log.w("CallRingingService", "System ringtone type=" + type + " is not readable; trying fallback");
        } catch (RuntimeException exception) {
            Log.w("CallRingingService", "Unable to load system ringtone type=" + type + "; trying fallback", exception);
        }
        return null;
    }

    // Normalizes valid UUIDs, keeping at most 100 of them.
    public static JSONArray toUuidArray(ArrayList<String> ids) {
        JSONArray array = new JSONArray();
        for (String id : ids) {
            String normalized = null;
            try {
                // A null or malformed id makes UUID.fromString throw, and it is dropped. Valid ids
                // come back in UUID.toString's canonical lowercase form.
                normalized = UUID.fromString(id).toString();
            } catch (RuntimeException ignored) {
            }
            // Only valid ids count toward the 100 limit. Later valid ids are ignored, but the loop
            // still reads every entry.
            if (normalized != null && array.length() < 100) {
                array.put(normalized);
            }
        }
        return array;
    }

    // Returns 1 on success, 2 when unauthorized, 3 on other HTTP errors, 4 on I/O failure, 5 otherwise.
    public static int sendChatMessage(
        String chatId,
        PushRegistration credentials,
        String content,
        String clientMessageId,
        int connectTimeoutMs,
        int readTimeoutMs
    ) {
        String normalizedChatId = null;
        try {
            normalizedChatId = UUID.fromString(chatId).toString();
        } catch (RuntimeException ignored) {
        }
        // These checks run outside the try, so a null content or credentials throws
        // NullPointerException instead of returning a code. The 5000-character limit applies to
        // the untrimmed text.
        if (normalizedChatId == null
            || !credentials.isComplete()
            || content.trim().isEmpty()
            || content.length() > 5000) {
            return 5;
        }
        HttpURLConnection connection = null;
        try {
            // The body is the credentials' JSON plus the trimmed content and the client message
            // id, encoded as UTF-8.
            byte[] body = credentials.toJson()
                .put("content", content.trim())
                .put("client_msg_id", clientMessageId)
                .toString()
                .getBytes(StandardCharsets.UTF_8);
            URL url = new URL(ApiConfig.buildUrl("/push/installations/chats/" + normalizedChatId + "/messages"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx reply returns 3 instead of sending the body on
            // to another host.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);
            // Closing the stream before getResponseCode sends the full body first.
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(body);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                return 1;
            }
            return responseCode == 401 ? 2 : 3;
        } catch (IOException exception) {
            return 4;
        } catch (Exception exception) {
            return 5;
        } finally {
            // Disconnecting in finally releases the connection on every return path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Up to three causes with at most ten frames each, capped at 4000 characters.
    public static String formatStackTrace(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        try {
            StringBuilder builder = new StringBuilder();
            Throwable current = throwable;
            // The depth limit also stops longer cause cycles. The self-cause case is handled
            // below.
            for (int depth = 0; current != null && depth < 3; depth++) {
                if (depth > 0) {
                    builder.append("Caused by: ");
                }
                builder.append(current.getClass().getName());
                String message = current.getMessage();
                if (message != null && !message.trim().isEmpty()) {
                    builder.append(": ");
                    // Each message is trimmed and cut to 300 characters, the same as in
                    // describeCrash.
                    builder.append(truncate(300, message.trim()));
                }
                builder.append('\n');
                StackTraceElement[] stackTrace = current.getStackTrace();
                int shown;
                if (stackTrace == null) {
                    shown = 0;
                } else {
                    shown = Math.min(stackTrace.length, 10);
                }
                for (int frame = 0; frame < shown; frame++) {
                    builder.append("\tat ");
                    builder.append(stackTrace[frame]);
                    builder.append('\n');
                }
                // Notes how many frames were left out. For example, a 25-frame trace shows 10 and
                // a count of 15.
                if (stackTrace != null && stackTrace.length > shown) {
                    builder.append("\t... ещё ");
                    builder.append(stackTrace.length - shown);
                    builder.append('\n');
                }
                Throwable cause = current.getCause();
                if (cause == current) {
                    current = null;
                } else {
                    current = cause;
                }
            }
            // The 4000-character cap applies to the whole text, marker included.
            return truncate(4000, builder.toString());
        } catch (Throwable ignored) {
            // If formatting itself fails, the result falls back to just the exception class name.
            return throwable.getClass().getName();
        }
    }

    /**
     * Cuts the text so that it plus the 11-character marker fits maxLength. For example, maxLength
     * 300 keeps 289 characters and then appends the marker. When maxLength is below 11, the result
     * is just the marker.
     */
    public static String truncate(int maxLength, String text) {
        if (text == null) {
            return "";
        }
        if (text.length() <= maxLength) {
            return text;
        }
        // 11 characters are left for the truncation marker.
        return CallStatusCodes.appendBoth(new StringBuilder(), text.substring(0, Math.max(0, maxLength - 11)),
            "…[обрезано]");
    }

    /**
     * Gives the class name, plus ": " and the trimmed message cut to 300 characters when the
     * message is not blank. A null throwable gives a fixed fallback text.
     */
    public static String describeCrash(Throwable throwable) {
        if (throwable == null) {
            return "Неизвестное падение приложения";
        }
        String name = throwable.getClass().getName();
        String message = throwable.getMessage();
        if (message != null && !message.trim().isEmpty()) {
            return name + ": " + truncate(300, message.trim());
        }
        return name;
    }

    /**
     * Returns candidate only when both values are positive and candidate is not later than value.
     * Otherwise value is returned, even when it is 0: for example, (0, 500) → 0 and (800, 500) →
     * 500.
     */
    public static long minPositive(long value, long candidate) {
        if (candidate > 0L && value > 0L && candidate <= value) {
            return candidate;
        }
        return value;
    }

    /**
     * NaN and infinities give 0. Other values are clamped to [0, 1] and rounded half up: for
     * example, 0.125 → 13 and 1.7 → 100.
     */
    public static int toPercent(double fraction) {
        if (!Double.isFinite(fraction)) {
            return 0;
        }
        return (int) Math.round(Math.max(0.0, Math.min(1.0, fraction)) * 100.0);
    }

    /**
     * Below Android 12 (API 31) no request is needed. From API 31 any state other than GRANTED,
     * including a denied state, needs one.
     */
    public static boolean requiresPermissionRequest(int sdkInt, PermissionState state) {
        return sdkInt >= Build.VERSION_CODES.S && state != PermissionState.GRANTED;
    }

    public static boolean hasMultiple(int count) {
        return count >= 2;
    }

    // True only for a UUID already in canonical lowercase form.
    public static boolean isUuid(String value) {
        if (value == null) {
            return false;
        }
        try {
            // The input is lowercased with the default locale before comparison, so an uppercase
            // UUID passes. Non-canonical forms that UUID.fromString may accept, such as shortened
            // groups, fail because they differ from the canonical string.
            return UUID.fromString(value).toString().equals(value.toLowerCase());
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }
}
