/*
 * Static helpers for timestamp and clock checks, location-fix tracking, pending push-token storage
 * and remote-config lookups. evaluateFix screens a fix and then either makes it the anchor or
 * passes it to resolveJump. Both return a new TrackState inside a TrackUpdate with an integer
 * status and never change the state passed in. The push-token methods are static synchronized and
 * share one preferences file holding a revision and a token. The remote-config readers parse the
 * JSON stored under "config_json" and walk dotted key paths.
 */
package online.norvador.app.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import push.PendingPushToken;
import storage.PendingTokenStore;

public abstract class NorvaDorUtils {
    public static final long[] defaultVibrationPattern = { 0, 1000, 500, 1000 };
    /**
     * Returned by loadVibrationPattern whenever no usable pattern is configured.
     */
    public static final long[] fallbackVibrationPattern = { 500, 500, 500, 500 };

    /**
     * Zero or negative values never match, even when they equal expected.
     */
    public static boolean isActiveMatch(long value, long expected, boolean active) {
        return active && value > 0L && value == expected;
    }

    /**
     * The candidate may be up to 1000 ms before the reference or 2000 ms after it. With reference
     * 10000, 9000 and 12000 pass while 8999 and 12001 fail, and non-positive inputs fail.
     */
    public static boolean isWithinSkewWindow(long reference, long candidate) {
        if (reference > 0L && candidate > 0L) {
            if (candidate < reference) {
                return reference - candidate <= 1000L;
            }
            if (candidate - reference <= 2000L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Long.MAX_VALUE stands for an unknown gap. Non-positive inputs give it, and so does since
     * later than now, e.g. now 4000 with since 5000.
     */
    public static long elapsedSince(long now, long since) {
        if (now > 0L && since > 0L && since <= now) {
            return now - since;
        }
        return Long.MAX_VALUE;
    }

    /**
     * Wraps from Long.MAX_VALUE to 1 instead of overflowing to Long.MIN_VALUE, so a positive
     * sequence stays positive.
     */
    public static long nextSequence(long value) {
        if (value == Long.MAX_VALUE) {
            return 1L;
        }
        return value + 1L;
    }

    public static String trimToNull(String value) {
        if (value == null) {
            return null;
        }

        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * The text is trimmed before parsing, so " 42 " gives 42; null, blank, non-numeric,
     * out-of-range, zero and negative text all give null.
     */
    public static Long parsePositiveLong(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }

        try {
            long value = Long.parseLong(text.trim());
            return value > 0 ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A token is returned only when both keys hold non-empty strings; savePendingToken writes the
     * two together and clearPendingToken removes them together.
     */
    public static synchronized PendingPushToken loadPendingToken(Context context) {
        PendingTokenStore holder = getPendingTokenStore(context);
        String revision = holder.preferences.getString("revision", null);
        String token = holder.preferences.getString("token", null);
        return revision == null || revision.isEmpty() || token == null || token.isEmpty()
                ? null
                : new PendingPushToken(revision, token);
    }

    /**
     * Maps a source to 1 to 5 by prefix, and to 7 for null or anything else; evaluateFix drops
     * fixes whose source maps to 7. The wifi_rtt and wifi-rtt checks must come before the plain
     * wifi prefix, so " WiFi-RTT" lowercases to wifi-rtt and gets 2. Locale.US keeps the
     * lowercasing the same whatever the device language.
     */
    public static int sourcePriority(String source) {
        if (source == null) {
            return 7;
        }

        String lower = source.trim().toLowerCase(Locale.US);
        if (lower.startsWith("unified-fingerprint") || lower.startsWith("fingerprint-crossvalidated")) {
            return 5;
        } else if (lower.startsWith("wifi_rtt") || lower.startsWith("wifi-rtt")) {
            return 2;
        } else if (lower.startsWith("wifi")) {
            return 1;
        } else if (lower.startsWith("cell")) {
            return 3;
        } else if (lower.startsWith("network")) {
            return 4;
        } else {
            return 7;
        }
    }

    /**
     * Each save gets a new random revision. A null or blank token leaves the stored pair as it
     * was, and the stored token is trimmed.
     */
    public static synchronized void savePendingToken(Context context, String token) {
        PendingTokenStore holder = getPendingTokenStore(context);
        String revision = UUID.randomUUID().toString();
        if (token != null && !token.trim().isEmpty()) {
            holder.preferences.edit().putString("revision", revision).putString("token", token.trim()).commit();
        }
    }

    // Picks the candidate on the requested side of the reference that lies closest to all other samples.
    public static int findBestCandidateIndex(
            boolean after,
            long reference,
            long tolerance,
            long[] candidates,
            long[] others
    ) {
        int bestIndex = -1;
        long bestSpread = Long.MAX_VALUE;
        for (int index = 0; index < candidates.length; index++) {
            long candidate = candidates[index];
            // A candidate qualifies when it is positive and on the requested side, with equality
            // to the reference counting as after. It must also be at most 2000 ms before the
            // reference or at most tolerance after it.
            if (candidate > 0L
                    && (candidate >= reference) == after
                    && (reference >= candidate ? reference - candidate <= 2000L : candidate - reference <= tolerance)) {
                long spread = 0L;
                boolean allWithin = true;
                // Every other sample must be positive and within tolerance of the candidate;
                // spread is the largest such gap, and it stays 0 when there are no other samples.
                for (long other : others) {
                    if (other <= 0L || !isWithinLongTolerance(candidate, other, tolerance)) {
                        allWithin = false;
                        break;
                    }
                    spread = Math.max(spread, candidate >= other ? candidate - other : other - candidate);
                }
                // The strict < keeps the earlier index on ties, and -1 means nothing qualified.
                // Reference 1000, tolerance 500, after true, candidates {1200, 1400} and others
                // {1300} give spreads 100 and 100, so the result is index 0.
                if (allWithin && spread < bestSpread) {
                    bestSpread = spread;
                    bestIndex = index;
                }
            }
        }
        return bestIndex;
    }

    public static boolean isInvalidRange(double value, double limit) {
        return !Double.isFinite(value) || !Double.isFinite(limit) || value < 0.0 || limit < 0.0 || value > limit;
    }

    /**
     * With now 5000, scheduledAt 5500 and duration 2000, waited is 500 and 1500 is returned. With
     * now 5800, which is within 1000 ms past scheduledAt, waited is 0 and 2000 is returned. Now
     * 7000 is 1500 ms past and gives 0, as do non-positive inputs or a waited time that reaches
     * duration.
     */
    public static long remainingDelay(long now, long scheduledAt, long duration) {
        if (now > 0L && scheduledAt > 0L && duration > 0L && now - scheduledAt <= 1000L) {
            long waited = now >= scheduledAt ? 0L : scheduledAt - now;
            if (waited < duration) {
                return duration - waited;
            }
        }
        return 0L;
    }

    /**
     * Exact, case-sensitive match; any other string, or null, weighs 0.
     */
    public static int checkWeight(String type) {
        if ("CHECK3_TELEPORTATION".equals(type)) {
            return 3;
        } else if ("CHECK5_CROSS_VALIDATION".equals(type)) {
            return 2;
        } else if ("CHECK6_MOCK_PROVIDER".equals(type)) {
            return 5;
        } else {
            return 0;
        }
    }

    public static long toSeconds(long millis) {
        return millis > 0 ? millis / 1000 : 0;
    }

    /**
     * NaN marks an invalid base. Each penalty counts only when finite and positive and is capped
     * at 5000 and 250, then the sum is capped at 10000. Base 9000, timeDistance 7000 and altitude
     * 100 give 9000 + 5000 + 100 = 14100, returned as 10000.
     */
    public static double sumCappedPenalties(double baseDistance, float timeDistance, float altitude) {
        if (!Double.isFinite(baseDistance) || baseDistance < 0.0) {
            return Double.NaN;
        }

        double timeDistancePenalty =
                Float.isFinite(timeDistance) && timeDistance > 0.0f ? Math.min(5_000.0, (double) timeDistance) : 0.0;
        double altitudePenalty =
                Float.isFinite(altitude) && altitude > 0.0f ? Math.min(250.0, (double) altitude) : 0.0;
        return Math.min(10_000.0, baseDistance + timeDistancePenalty + altitudePenalty);
    }

    public static boolean isWithinLongTolerance(long first, long second, long tolerance) {
        if (first >= second) {
            return first - second <= tolerance;
        }
        return second - first <= tolerance;
    }

    /**
     * Gives meters reachable at config.maxSpeedMps, e.g. 2500 ms at 30 gives 75.0. The result is
     * NaN when elapsed is negative or config is null or disabled, and isWithinDistance treats NaN
     * as out of reach.
     */
    public static double maxTravelDistance(long elapsedMillis, TrackConfig config) {
        if (elapsedMillis >= 0L && config != null && config.enabled) {
            return elapsedMillis / 1000.0 * config.maxSpeedMps;
        }
        return Double.NaN;
    }

    /**
     * A disabled check allows a flat 1500 m. Otherwise speed is clamped to 0..70 and seconds to
     * 0..120, with non-finite values counting as 0, and speed × seconds × 1.5 + 1500 is capped at
     * 10000. Speed 20 over 60 s gives 1800 + 1500 = 3300.
     */
    public static double allowedDriftMeters(float speed, double seconds, boolean enabled) {
        if (!enabled) {
            return 1500.0;
        }
        double clampedSeconds = Double.isFinite(seconds) ? Math.max(0.0, Math.min(seconds, 120.0)) : 0.0;
        return Math.min(10000.0,
                (Float.isFinite(speed) ? Math.max(0.0, Math.min(speed, 70.0F)) : 0.0) * clampedSeconds * 1.5 + 1500.0);
    }

    /**
     * Uses the application context, so any caller context reaches the same "pending_push_token"
     * file; a new wrapper is built on every call.
     */
    public static PendingTokenStore getPendingTokenStore(Context context) {
        return new PendingTokenStore(
                context.getApplicationContext().getSharedPreferences("pending_push_token", Context.MODE_PRIVATE)
        );
    }

    public static synchronized void clearPendingToken(Context context) {
        getPendingTokenStore(context).preferences.edit().remove("revision").remove("token").commit();
    }

    /**
     * An empty list gives 0, and so does a single implausible timestamp. Otherwise the result is
     * the minimum of the timestamps and the reference: with reference 10000, {9500, 10800} gives
     * 9500, {10800} gives 10000 and {50000} gives 0.
     */
    public static long earliestValidTimestamp(long reference, long... timestamps) {
        if (timestamps.length == 0) {
            return 0L;
        }
        long earliest = Long.MAX_VALUE;
        for (long timestamp : timestamps) {
            if (!isPlausibleTimestamp(timestamp, reference)) {
                return 0L;
            }
            earliest = Math.min(earliest, Math.min(timestamp, reference));
        }
        if (earliest == Long.MAX_VALUE) {
            return 0L;
        }
        return earliest;
    }

    /**
     * Returns null unless every check passes. The window from startedAt to finishedAt must be at
     * most 8000 ms and end by now, serverTime must be within 15000 ms of reference, and startedAt
     * at most 2000 ms after reference or tolerance before it. Each sample must be positive, not
     * after now, at most 1000 ms past finishedAt and within tolerance of reference, so one bad
     * sample rejects them all.
     */
    public static ClockAlignment buildClockAlignment(
            String source,
            long tolerance,
            long maxSpread,
            long reference,
            long serverTime,
            long startedAt,
            long finishedAt,
            long now,
            long... samples
    ) {
        if (reference > 0L && serverTime > 0L && startedAt > 0L
                && finishedAt >= startedAt && finishedAt - startedAt <= 8000L
                && now > 0L && finishedAt <= now && reference <= now
                && isWithinLongTolerance(serverTime, reference, 15000L)
                && (startedAt >= reference ? startedAt - reference <= 2000L : reference - startedAt <= tolerance)
                && samples.length != 0) {
            long earliest = Long.MAX_VALUE;
            long latest = Long.MIN_VALUE;
            long maxDeviation = 0L;
            for (long sample : samples) {
                if (sample <= 0L || sample > finishedAt && sample - finishedAt > 1000L || sample > now) {
                    return null;
                }
                if (!isWithinLongTolerance(sample, reference, tolerance)) {
                    return null;
                }
                earliest = Math.min(earliest, sample);
                latest = Math.max(latest, sample);
                maxDeviation = Math.max(maxDeviation, sample >= reference ? sample - reference : reference - sample);
            }
            long spread = latest - earliest;
            long sampleAge = -1L;
            long referenceAge;
            if (reference > now && reference - now > 1000L) {
                referenceAge = -1L;
            } else {
                referenceAge = Math.max(0L, now - reference);
            }
            if (earliest <= now || earliest - now <= 1000L) {
                sampleAge = Math.max(0L, now - earliest);
            }
            // Accepted when the sample spread is within maxSpread and both ages are 0..15000 ms.
            // Reference 100000, now 104000 and samples {99800, 100300} give spread 500, deviation
            // 300, reference age 4000 and sample age 4200.
            if (spread <= maxSpread && referenceAge >= 0L && sampleAge >= 0L
                    && referenceAge <= 15000L && sampleAge <= 15000L) {
                return new ClockAlignment(source, referenceAge, sampleAge, maxDeviation, spread,
                        serverTime >= reference ? serverTime - reference : reference - serverTime);
            }
            return null;
        }
        return null;
    }

    // Haversine distance; 1.2742E07 is the Earth's diameter in meters.
    public static double distanceMeters(TimedLocation anchor, TimedLocation candidate) {
        double candidateLatitude = candidate.latitude;
        double latitudeDeltaRadians = Math.toRadians(candidateLatitude - anchor.latitude);
        double longitudeDeltaRadians = Math.toRadians(candidate.longitude - anchor.longitude);
        double anchorLatitudeRadians = Math.toRadians(anchor.latitude);
        double candidateLatitudeRadians = Math.toRadians(candidateLatitude);

        double sinLatitude = Math.sin(latitudeDeltaRadians / 2.0);
        double sinLongitude = Math.sin(longitudeDeltaRadians / 2.0);
        double cosAnchor = Math.cos(anchorLatitudeRadians);
        // Clamping a to 0..1 stops rounding error from making either square root NaN for identical
        // or nearly opposite points.
        double a = Math.max(0.0, Math.min(1.0,
                Math.cos(candidateLatitudeRadians) * cosAnchor * sinLongitude * sinLongitude
                        + sinLatitude * sinLatitude));
        // atan2(√a, √(1−a)) is half the central angle, so multiplying by the diameter gives the
        // arc length; one degree of latitude comes out near 111,195 m.
        return Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a)) * 1.2742E07;
    }

    /**
     * Each rejection returns the state unchanged with its own status. 7 means another session, 9 a
     * missing or disabled config, 8 an unknown source, unusable fix or non-finite distance, and 10
     * an older timestamp, or a repeated one once an anchor exists. A null state gives a fresh
     * state for sessionId with status 8 and the fix is not applied. Otherwise 1 moves the anchor,
     * 4 and 5 hold the fix as pending, and 3 or 6 come from resolveJump.
     */
    public static TrackUpdate evaluateFix(
            TrackState state,
            long sessionId,
            double latitude,
            double longitude,
            float accuracy,
            long timestamp,
            String source,
            TrackConfig config
    ) {
        if (state == null) {
            return new TrackUpdate(newTrackState(sessionId), 8);
        }
        TimedLocation anchor = state.anchor;
        if (state.sessionId != sessionId) {
            return new TrackUpdate(state, 7);
        }
        if (config == null || !config.enabled) {
            return new TrackUpdate(state, 9);
        }
        if (sourcePriority(source) == 7 || !isUsableFix(latitude, longitude, accuracy, timestamp, config)) {
            return new TrackUpdate(state, 8);
        }
        long lastTimestamp = state.lastTimestamp;
        if (timestamp < lastTimestamp) {
            return new TrackUpdate(state, 10);
        }
        // With no anchor yet, a repeated timestamp still goes on to resolveJump. There it gets
        // zero allowed travel, so only the same position, within 1e-6 m, confirms the pending fix.
        if (timestamp == lastTimestamp && anchor != null) {
            return new TrackUpdate(state, 10);
        }
        TimedLocation fix = new TimedLocation(latitude, longitude, accuracy, timestamp);
        if (anchor == null) {
            // Long.MIN_VALUE lets any pending fix count toward the first anchor.
            return resolveJump(state, fix, config, 3, Long.MIN_VALUE);
        }
        long anchorTime = anchor.time;
        long elapsed = timestamp - anchorTime;
        long maxGap = config.maxGapMillis;
        if (elapsed > maxGap) {
            // Saturating anchorTime + maxGap.
            long gapEnd;
            if (maxGap > 0L && anchorTime > Long.MAX_VALUE - maxGap) {
                gapEnd = Long.MAX_VALUE;
            } else if (maxGap < 0L && anchorTime < Long.MIN_VALUE - maxGap) {
                gapEnd = Long.MIN_VALUE;
            } else {
                gapEnd = anchorTime + maxGap;
            }
            // After a gap beyond maxGapMillis, only a pending fix newer than anchorTime + maxGap
            // can be confirmed; older ones restart the count.
            return resolveJump(state, fix, config, 6, gapEnd);
        }
        double distance = distanceMeters(anchor, fix);
        double allowed = maxTravelDistance(elapsed, config);
        if (!Double.isFinite(distance) || !Double.isFinite(allowed)) {
            return new TrackUpdate(state, 8);
        }
        // The fix becomes the anchor and pending is cleared. At 30 m/s, a fix 60 m away after 2500
        // ms passes, since 75 m is allowed.
        if (isWithinDistance(distance, allowed)) {
            TrackState accepted = new TrackState(state.sessionId, timestamp, fix, null, 0);
            return new TrackUpdate(accepted, 1);
        }
        float anchorAccuracy = anchor.accuracy;
        // Subtracts both accuracy values and floors the result at 0, so 200 m with accuracies 50
        // and 40 gives 110 m. If that is within reach the status is 4, otherwise 5. Either way the
        // anchor stays and the fix is pending with count 1.
        double netDistance = Double.isFinite(distance) && !(distance < 0.0)
                && Float.isFinite(anchorAccuracy) && !(anchorAccuracy < 0.0F)
                && Float.isFinite(accuracy) && !(accuracy < 0.0F)
                ? Math.max(0.0, distance - anchorAccuracy - accuracy) : Double.NaN;
        if (isWithinDistance(netDistance, allowed)) {
            return withPending(state, fix, 4, 1);
        }
        return withPending(state, fix, 5, 1);
    }

    /**
     * Tries to confirm a jump through the pending fix. When an anchor exists, a fix that is not
     * later than it or is out of reach from it starts a new pending count of 1 under the given
     * status.
     */
    public static TrackUpdate resolveJump(
            TrackState state,
            TimedLocation fix,
            TrackConfig config,
            int status,
            long pendingAfter
    ) {
        long fixTime = fix.time;
        TimedLocation anchor = state.anchor;
        if (anchor != null) {
            long elapsed = fixTime - anchor.time;
            if (elapsed <= 0L || !isWithinDistance(distanceMeters(anchor, fix), maxTravelDistance(elapsed, config))) {
                return withPending(state, fix, status, 1);
            }
        }
        TimedLocation pending = state.pending;
        // The pending fix counts only when it is newer than pendingAfter, not later than this fix
        // and at most maxGapMillis older. This fix must also be reachable from it, and zero
        // elapsed time allows zero travel.
        if (pending != null && pending.time > pendingAfter) {
            long elapsed = fixTime - pending.time;
            if (elapsed >= 0L && elapsed <= config.maxGapMillis) {
                double distance = distanceMeters(pending, fix);
                double allowed = elapsed == 0L ? 0.0 : maxTravelDistance(elapsed, config);
                if (Double.isFinite(distance) && isWithinDistance(distance, allowed)) {
                    // The stored count is treated as at least 1, and the increment stops at
                    // Integer.MAX_VALUE instead of overflowing.
                    int count = Math.max(1, state.pendingCount);
                    int confirmations = Integer.MAX_VALUE;
                    if (count != Integer.MAX_VALUE) {
                        confirmations = count + 1;
                    }
                    // With requiredConfirmations 3, a first jump is pending with 1 and a
                    // consistent second makes 2 and stays pending. A consistent third reaches 3
                    // and becomes the anchor with status 2.
                    if (confirmations >= config.requiredConfirmations) {
                        TrackState accepted = new TrackState(state.sessionId, fix.time, fix, null, 0);
                        return new TrackUpdate(accepted, 2);
                    }
                    return withPending(state, fix, status, confirmations);
                }
            }
        }
        // Any failed check replaces the pending fix with this one and restarts the count at 1.
        return withPending(state, fix, status, 1);
    }

    /**
     * Reads the calls.vibrationPattern array. A missing config or key, an empty array, or any
     * parse error, including a non-numeric element, returns fallbackVibrationPattern.
     */
    public static long[] loadVibrationPattern(Context context) {
        long[] fallback = fallbackVibrationPattern;
        try {
            SharedPreferences prefs = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE);
            String configJson = prefs.getString("config_json", null);
            if (configJson != null) {
                JSONObject config = new JSONObject(configJson);
                JSONArray pattern = findNestedArray(config);
                if (pattern != null && pattern.length() > 0) {
                    long[] result = new long[pattern.length()];
                    for (int i = 0; i < pattern.length(); i++) {
                        result[i] = pattern.getLong(i);
                    }
                    return result;
                }
            }
            return fallback;
        } catch (Exception e) {
            Log.w("RemoteConfigBridge", "Error getting long array calls.vibrationPattern: " + e.getMessage());
            return fallback;
        }
    }

    public static JSONArray findNestedArray(JSONObject config) {
        try {
            String[] keys = "calls.vibrationPattern".split("\\.");

            JSONObject currentObj = config;
            // Every segment but the last must be a nested object. A missing segment gives null,
            // and a segment that is not an object throws and is logged, giving null.
            for (int i = 0; i < keys.length - 1; i++) {
                if (currentObj.has(keys[i])) {
                    currentObj = currentObj.getJSONObject(keys[i]);
                } else {
                    return null;
                }
            }

            String lastKey = keys[keys.length - 1];
            if (currentObj.has(lastKey)) {
                return currentObj.getJSONArray(lastKey);
            }

            return null;
        } catch (Exception e) {
            Log.w("RemoteConfigBridge", "Error parsing nested array: " + e.getMessage());
            return null;
        }
    }

    /**
     * Walks any dotted key the same way and returns the value through toString, so numbers and
     * booleans come back as text and objects or arrays as JSON text. A null key throws inside the
     * try and gives null.
     */
    public static String findNestedValue(String key, JSONObject config) {
        try {
            String[] keys = key.split("\\.");

            JSONObject currentObj = config;
            for (int i = 0; i < keys.length - 1; i++) {
                if (currentObj.has(keys[i])) {
                    currentObj = currentObj.getJSONObject(keys[i]);
                } else {
                    return null;
                }
            }

            String lastKey = keys[keys.length - 1];
            if (currentObj.has(lastKey)) {
                return currentObj.get(lastKey).toString();
            }

            return null;
        } catch (Exception e) {
            Log.w("RemoteConfigBridge", "Error parsing nested value: " + e.getMessage());
            return null;
        }
    }

    /**
     * Null when nothing is stored under config_json, the JSON is invalid or the key path is
     * missing.
     */
    public static String getRemoteConfigString(Context context, String key) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE);
            String configJson = prefs.getString("config_json", null);
            if (configJson != null) {
                String value = findNestedValue(key, new JSONObject(configJson));
                if (value != null) {
                    return value;
                }
            }
            return null;
        } catch (Exception e) {
            Log.w("RemoteConfigBridge", "Error getting string " + key + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Now must be 0..15000 ms after pendingAt, inclusive, with the pending step unconfirmed and
     * active.
     */
    public static boolean isRecentPending(long now, long pendingAt, boolean confirmed, boolean active) {
        return active && !confirmed && pendingAt > 0L && now >= pendingAt && now - pendingAt <= 15000L;
    }

    public static TrackUpdate withPending(TrackState state, TimedLocation fix, int status, int pendingCount) {
        // Keeps the anchor but sets lastTimestamp to the fix time, so evaluateFix then rejects
        // anything older than the pending fix with status 10.
        TrackState updated = new TrackState(state.sessionId, fix.time, state.anchor, fix, pendingCount);
        return new TrackUpdate(updated, status);
    }

    public static TrackState newTrackState(long sessionId) {
        return new TrackState(sessionId, 0L, null, null, 0);
    }

    public static boolean isSameActivePair(
            long first,
            long expectedFirst,
            long second,
            long expectedSecond,
            boolean enabled,
            boolean active
    ) {
        return enabled && active && first > 0L && first == expectedFirst && second > 0L && second == expectedSecond;
    }

    public static boolean isPlausibleTimestamp(long timestamp, long reference) {
        // Allows up to 1000 ms after or 30000 ms before the reference: with 60000, 61000 and 30000
        // pass while 61001 and 29999 fail.
        return timestamp > 0L && reference > 0L
                && (timestamp > reference ? timestamp - reference <= 1000L : reference - timestamp <= 30000L);
    }

    public static boolean isSustainedHighSpeed(float speed, long duration, float variation) {
        // Every bound is strict: speed above 13.9, duration over 10000 and variation under 0.5,
        // and NaN fails.
        return Float.isFinite(speed) && speed > 13.9F && duration > 10000L && Float.isFinite(variation) && variation < 0.5F;
    }

    public static boolean isValidCoordinateRange(double latitude, double longitude) {
        return Double.isFinite(latitude) && Double.isFinite(longitude)
                && Math.abs(latitude) <= 90.0 && Math.abs(longitude) <= 180.0;
    }

    /**
     * Unlike isValidCoordinateRange, rejects exactly 0, 0, including -0.0 since it equals 0.0; one
     * nonzero coordinate is enough.
     */
    public static boolean isValidCoordinate(double latitude, double longitude) {
        return Double.isFinite(latitude) && Double.isFinite(longitude)
                && latitude >= -90.0 && latitude <= 90.0 && longitude >= -180.0 && longitude <= 180.0
                && (latitude != 0.0 || longitude != 0.0);
    }

    /**
     * config must not be null, and evaluateFix checks it before calling. Accuracy must be finite,
     * positive and at most maxAccuracyMeters.
     */
    public static boolean isUsableFix(double latitude, double longitude, float accuracy, long timestamp, TrackConfig config) {
        return isValidCoordinate(latitude, longitude) && Float.isFinite(accuracy) && accuracy > 0.0F
                && accuracy <= config.maxAccuracyMeters && timestamp > 0L;
    }

    public static boolean isValidCellIdentity(int pci, String radioType, int arfcn) {
        // Only the exact strings LTE and NR qualify, each with its own inclusive pci and arfcn
        // ranges; any other radio type, including null, gives false.
        return "LTE".equals(radioType)
                ? pci >= 0
                        && pci <= 503
                        && arfcn >= 0
                        && arfcn <= 262_143
                : "NR".equals(radioType)
                        && pci >= 0
                        && pci <= 1_007
                        && arfcn >= 0
                        && arfcn <= 3_279_165;
    }

    public static boolean isWithinDistance(double distance, double allowed) {
        // The 1e-6 slack lets a distance equal to the limit pass despite rounding; NaN or infinity
        // on either side fails.
        return Double.isFinite(distance) && Double.isFinite(allowed) && distance <= allowed + 1e-06;
    }

    /**
     * The generation is compared first, so matches runs only when the generations agree.
     */
    public static boolean matchesSession(
            CallHandoffState handoffState,
            String expectedCallId,
            long expectedGeneration
    ) {
        // A negative expectedGeneration never matches.
        return expectedGeneration >= 0
                && handoffState.generation == expectedGeneration
                && handoffState.matches(expectedCallId);
    }

    public static boolean isCompletedMatch(long value, long expected, boolean enabled, long finishedAt, long startedAt) {
        return enabled && value > 0L && value == expected && finishedAt > 0L && startedAt > 0L && finishedAt >= startedAt;
    }
}
