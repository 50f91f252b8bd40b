/*
 * Keeps push-installation state in the push_installation_state preferences and supplies stateless
 * checks for notification text, location samples, timestamps and session data. The methods here
 * that read or write those preferences are static synchronized, so they share the class monitor
 * and a generation read-modify-write cannot interleave. activateInstallation and
 * bumpLogoutGeneration each raise the generation by one and return it. A caller holding a
 * generation compares it later with isCurrentGeneration or isSameInstallation to learn whether the
 * state has moved on. The remaining methods keep no state.
 */
package online.norvador.app.plugins;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

import com.getcapacitor.PluginCall;

import ee.talteza.capacitor_updater.CallLocale;

public abstract class PushInstallationHelper {
    private static final String PREFS = "push_installation_state";
    private static final String KEY_INSTALLATION_ID = "installation_id";
    private static final String KEY_CREDENTIAL = "credential";
    private static final String KEY_DESIRED_STATE = "desired_state";
    /**
     * Counter raised by one on each activation or logout; unregisterInstallation writes it back at
     * its stored value.
     */
    private static final String KEY_GENERATION = "generation";
    private static final String KEY_NOTIFICATION_LOCALE = "notification_locale";
    private static final String KEY_NOTIFICATION_LOCALE_REVISION =
        "notification_locale_revision";
    /**
     * Used when no locale is stored; the locale helpers also map anything but "en" to "ru".
     */
    private static final String DEFAULT_NOTIFICATION_LOCALE = "ru";

    private static final String STATE_REGISTERED = "registered";
    private static final String STATE_UNREGISTERED = "unregistered";

    public static JSONObject cachedJson;
    public static boolean initialized;
    /**
     * A separate object from the class monitor that the synchronized methods lock.
     */
    public static final Object LOCK = new Object();
    public static final LocationFlags defaultFlags = new LocationFlags(false, false);

    /**
     * Missing keys read as a null id, credential and desired state, generation 0, locale "ru" and
     * revision 0.
     */
    public static synchronized PushRegistrationState loadInstallationState(Context context) {
        SharedPreferences prefs =
            context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_INSTALLATION_ID, null);
        String credential = prefs.getString(KEY_CREDENTIAL, null);
        String desired = prefs.getString(KEY_DESIRED_STATE, null);
        long generation = prefs.getLong(KEY_GENERATION, 0L);
        String notificationLocale = prefs.getString(
            KEY_NOTIFICATION_LOCALE, DEFAULT_NOTIFICATION_LOCALE
        );
        long notificationLocaleRevision = prefs.getLong(KEY_NOTIFICATION_LOCALE_REVISION, 0L);
        // The constructor takes generation and revision first, unlike the order in which the keys
        // are read.
        return new PushRegistrationState(
            generation,
            notificationLocaleRevision,
            id,
            credential,
            desired,
            notificationLocale
        );
    }

    /**
     * Any value other than "en" in any case, including null, yields the Russian setting; for
     * example, stored "EN" gives english = true.
     */
    public static CallLocale loadNotificationLocale(Context context) {
        String language = loadInstallationState(context).language;
        String locale = "en".equalsIgnoreCase(language) ? "en" : "ru";
        CallLocale notificationLocale = new CallLocale();
        notificationLocale.english = "en".equals(locale);
        return notificationLocale;
    }

    public static synchronized long activateInstallation(
        Context context,
        String installationId,
        String credential
    ) {
        SharedPreferences prefs =
            context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Read and increment happen under the class monitor: stored generation 4 becomes 5, which
        // is both written and returned.
        long generation = prefs.getLong(KEY_GENERATION, 0L) + 1L;
        // commit() writes synchronously and reports success, so a failed write throws instead of
        // returning a generation that was never stored.
        boolean committed = prefs.edit()
            .putString(KEY_INSTALLATION_ID, installationId)
            .putString(KEY_CREDENTIAL, credential)
            .putString(KEY_DESIRED_STATE, STATE_REGISTERED)
            .putLong(KEY_GENERATION, generation)
            .commit();
        if (!committed) throw new IllegalStateException("push installation activation was not committed");
        return generation;
    }

    /**
     * Marks the installation unregistered and raises the generation while leaving id and
     * credential in place; any generation taken before this call no longer passes
     * isCurrentGeneration.
     */
    public static synchronized long bumpLogoutGeneration(Context context) {
        SharedPreferences prefs =
            context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long generation = prefs.getLong(KEY_GENERATION, 0L) + 1L;
        boolean committed = prefs.edit()
            .putString(KEY_DESIRED_STATE, STATE_UNREGISTERED)
            .putLong(KEY_GENERATION, generation)
            .commit();
        if (!committed) throw new IllegalStateException("push logout fence was not committed");
        return generation;
    }

    /**
     * Removes id and credential and sets the desired state to unregistered, but keeps the
     * generation unchanged, so a holder of the current generation still matches afterwards. The
     * locale keys are not touched by this edit.
     */
    public static synchronized void unregisterInstallation(Context context) {
        SharedPreferences prefs =
            context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        PushRegistrationState current = loadInstallationState(context);
        long generation = current.generation;
        String preservedLanguage = "en".equalsIgnoreCase(current.language) ? "en" : "ru";
        long preservedRevision = Math.max(0L, current.localeRevision);
        prefs.edit()
            .remove(KEY_INSTALLATION_ID)
            .remove(KEY_CREDENTIAL)
            .putString(KEY_DESIRED_STATE, "unregistered")
            .putLong(KEY_GENERATION, generation)
            .commit();
    }

    public static synchronized PushRegistrationState setNotificationLocale(
        Context context,
        String language
    ) {
        // Only "en", ignoring case, stays English; null or any other value becomes "ru".
        String safeLanguage = "en".equalsIgnoreCase(language) ? "en" : "ru";
        PushRegistrationState current = loadInstallationState(context);
        // An unchanged language returns early without a write or a revision bump.
        if (safeLanguage.equals(current.language)) return current;
        long revision = current.localeRevision;
        // The stored revision never passes 9_007_199_254_740_990. That is one below 2^53 - 1, the
        // bound optLongValue also uses, so the revision stays an integer a double holds exactly.
        if (revision >= 9_007_199_254_740_990L) {
            throw new IllegalStateException("notification locale revision exhausted");
        }
        SharedPreferences prefs =
            context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit()
            .putString(KEY_NOTIFICATION_LOCALE, safeLanguage)
            .putLong(KEY_NOTIFICATION_LOCALE_REVISION, revision + 1L)
            .commit();
        // Reloading returns the written locale and revision together with the other stored fields.
        return loadInstallationState(context);
    }

    public static NotificationContent buildLocalizedNotice(String language) {
        // Only exact lower-case "en" selects English; null, "EN" and every other value get the
        // Russian text.
        if ("en".equals(language)) {
            return new NotificationContent(
                "Help Car",
                "Open the app to view the update.",
                "en"
            );
        }
        return new NotificationContent(
            "Help Car",
            "Откройте приложение, чтобы посмотреть обновление.",
            "ru"
        );
    }

    public static String sanitizeText(CharSequence input) {
        // Null becomes an empty string. Carriage returns and control characters other than newline
        // and tab are dropped, and the result is trimmed at both ends.
        if (input == null) return "";
        StringBuilder output = new StringBuilder(Math.min(input.length(), 4016));
        int index = 0;
        // The length check runs before each append, so up to 4009 chars are copied;
        // buildTextContent cuts further to 4000.
        while (index < input.length() && output.length() <= 4008) {
            char current = input.charAt(index);
            if (current == '\r') {
                index++;
                continue;
            }
            if (current == '\n' || current == '\t' || !Character.isISOControl(current)) output.append(current);
            index++;
        }

        return output.toString().trim();
    }

    public static String buildTextContent(String mimeType, CharSequence text, CharSequence title) {
        // Only MIME types starting with text/, in any case, are handled; null and others return
        // null.
        if (mimeType == null || !mimeType.toLowerCase(Locale.ROOT).startsWith("text/")) return null;
        String sanitizedText = sanitizeText(text);
        String sanitizedTitle = sanitizeText(title);
        String output;
        // The title is prepended only when both are present and the text lacks it; for example,
        // title "Hi" with text "Hi there" gives "Hi there", and with text "Bye" gives "Hi\nBye".
        if (sanitizedText.isEmpty()) output = sanitizedTitle;
        else if (sanitizedTitle.isEmpty() || sanitizedText.contains(sanitizedTitle))
            output = sanitizedText;
        else output = sanitizedTitle + "\n" + sanitizedText;
        if (output.isEmpty()) return null;
        // When char 3999 is a high surrogate, only 3999 chars are kept, so the result is 3999 or
        // 4000 long.
        if (output.length() > 4000) {
            // Do not cut a surrogate pair in half.
            int end = Character.isHighSurrogate(output.charAt(3999)) ? 3999 : 4000;
            output = output.substring(0, end);
        }
        return output;
    }

    public static NotificationContent parseNotificationContent(
        JSONObject message,
        String language,
        NotificationContent fallback
    ) {
        // Returns the fallback unless the message holds an object under the language key whose
        // trimmed title and body are both non-empty and at most 96 and 240 chars; a 97-char title
        // gives the fallback.
        if (message == null) return fallback;
        JSONObject localized = message.optJSONObject(language);
        if (localized == null) return fallback;
        String title = localized.optString("title", "").trim();
        String body = localized.optString("body", "").trim();
        if (title.isEmpty() || body.isEmpty()) return fallback;
        if (title.length() > 96 || body.length() > 240) return fallback;
        return new NotificationContent(title, body, language);
    }

    public static long computeTimeDelta(long gnssTimeMs, long systemTimeMs) {
        // Gives how far gnssTimeMs lags systemTimeMs, floored at 0, or -1 for non-positive input
        // or a GNSS time more than a second ahead. For example, 10_500 against 10_000 gives 0,
        // 9_000 against 10_000 gives 1_000, and 11_500 against 10_000 gives -1.
        if (gnssTimeMs <= 0 || systemTimeMs <= 0) return -1;
        if (gnssTimeMs - systemTimeMs > 1_000) return -1;
        long delta = systemTimeMs - gnssTimeMs;
        return Math.max(0, delta);
    }

    public static SignalStatus defaultLocationStatus() {
        // Mode 1, level 1, timestamp 0 and reason "none", matching the argument order used in
        // updateLocationStatus.
        return new SignalStatus(1, 1, 0, "none");
    }

    public static SignalStatus updateLocationStatus(SignalStatus previous, String suspicion) {
        // A null previous status starts from the default. When the base is not spoofed, the mode
        // resets to 1 and the normalized suspicion becomes the reason.
        SignalStatus base = previous == null ? defaultLocationStatus() : previous;
        String normalized = suspicion == null
            ? "none"
            : suspicion.trim().toLowerCase(Locale.US);
        // Blank and signal_lost suspicions both count as none.
        if (normalized.isEmpty() || "signal_lost".equals(normalized)) normalized = "none";
        if (!base.isSpoofed()) {
            return new SignalStatus(1, base.level, base.timestamp, normalized);
        }
        // For a spoofed base, mode, level and timestamp carry over and the reason can only
        // escalate. "spoofing" plus a "MILITARY_SPOOFING" suspicion gives "military_spoofing", and
        // a non-spoofing suspicion leaves the reason as it was.
        String status = base.reason;
        if (isSpoofingState(normalized)) {
            status = "military_spoofing".equals(status) || "military_spoofing".equals(normalized)
                ? "military_spoofing"
                : "spoofing";
        }
        return new SignalStatus(base.mode, base.level, base.timestamp, status);
    }

    public static boolean isValidLocationFix(LocationFix fix) {
        // Rejects null, non-finite or out-of-range coordinates, non-finite or non-positive
        // accuracy, and percent outside 0..100; boundary values such as latitude 90 and percent
        // 100 pass.
        if (
            fix == null ||
            !Double.isFinite(fix.latitude) ||
            !Double.isFinite(fix.longitude) ||
            fix.latitude < -90d ||
            fix.latitude > 90d ||
            fix.longitude < -180d ||
            fix.longitude > 180d ||
            !Float.isFinite(fix.accuracy) ||
            fix.accuracy <= 0f ||
            fix.percent < 0 ||
            fix.percent > 100
        ) {
            return false;
        }
        return true;
    }

    public static boolean isFallbackAllowed(
        int sessionCount,
        boolean sessionActive,
        boolean hasForeground
    ) {
        return sessionActive && sessionCount > 0 && !hasForeground;
    }

    public static LocationReport toLocationReport(LocationFix fix) {
        // The fifth field is always 0, and the source gets an _only suffix; for example, "gps"
        // becomes "gps_only". The argument must be non-null.
        return new LocationReport(
            fix.latitude,
            fix.longitude,
            fix.accuracy,
            fix.percent,
            0d,
            fix.source + "_only"
        );
    }

    public static boolean isSpoofingState(String status) {
        return "spoofing".equals(status) || "military_spoofing".equals(status);
    }

    public static boolean isCurrentGeneration(PushRegistrationState state, long generation) {
        // A negative generation is never current, whatever is stored.
        return generation >= 0 && state.generation == generation;
    }

    public static boolean isSameInstallation(
        long requestedGeneration,
        long currentGeneration,
        String requestedId,
        String currentId
    ) {
        // A null or empty requested id never matches, even when the current id is null too.
        return requestedGeneration == currentGeneration &&
            requestedId != null &&
            !requestedId.isEmpty() &&
            requestedId.equals(currentId);
    }

    public static String resolveAudioSessionOwner(String owner) {
        // Null and "call" both resolve to "call". Anything else must be assistant-voice: followed
        // by 8 to 64 letters, digits, _ or -, or it throws. matches() tests the whole string, so
        // extra text on either side fails.
        if (owner == null || "call".equals(owner)) return "call";
        if (!owner.matches("assistant-voice:[a-zA-Z0-9_-]{8,64}")) {
            throw new IllegalArgumentException("Invalid audio session owner");
        }
        return owner;
    }

    public static float clampInterval(double distance) {
        // Non-finite, zero or negative input gives the 1500 floor; other values clamp to
        // 1500..20000, so 800 gives 1500 and 30000 gives 20000.
        if (!Double.isFinite(distance) || distance <= 0.0) return 1500;
        return (float) Math.min(20000, Math.max(1500, distance));
    }

    public static boolean isTimestampPlausible(long value, long requestStartMs, long nowMs) {
        // One second of slack is allowed on each side of requestStartMs..nowMs, and the guards
        // keep the bounds from dropping below 1 or overflowing Long.MAX_VALUE. With start 5_000
        // and now 9_000, values 4_000..10_000 pass.
        long minimumMs = requestStartMs > 1_000L ? requestStartMs - 1_000L : 1L;
        long maximumMs = nowMs > Long.MAX_VALUE - 1_000L ? Long.MAX_VALUE : nowMs + 1_000L;
        return value > 0L && requestStartMs > 0L && nowMs >= requestStartMs &&
            value >= minimumMs && value <= maximumMs;
    }

    public static boolean isWithinWindow(long value, long base, long window) {
        // A non-positive value or base, or a negative window, is rejected; base 10_000 with window
        // 500 accepts values 9_500..11_000.
        if (value <= 0 || base <= 0 || window < 0) return false;
        // Up to one second of forward skew counts as zero age.
        if (value > base) return value - base <= 1_000;
        return base - value <= window;
    }

    // Earliest candidate clamped to now, or 0 if any candidate is implausible.
    public static long pickEarliestValid(long requestStartMs, long nowMs, long... candidates) {
        // An empty candidate list also yields 0.
        if (candidates.length == 0) return 0L;
        long selected = Long.MAX_VALUE;
        for (long candidate : candidates) {
            if (!isTimestampPlausible(candidate, requestStartMs, nowMs)) return 0L;
            // A plausible candidate may lie up to a second past nowMs, so each is capped at nowMs
            // first. Start 5_000, now 9_000 and candidates 9_800 and 7_000 give 7_000.
            selected = Math.min(selected, Math.min(candidate, nowMs));
        }
        return selected == Long.MAX_VALUE ? 0L : selected;
    }

    public static boolean isOlderThan(long candidate, long current) {
        // Zero or negative on either side is never older.
        return candidate > 0L && current > 0L && candidate < current;
    }

    public static boolean isRecentFixAccepted(
        boolean running,
        long fixTimeMs,
        long overnightDistanceMeters,
        int sessionStartTimeMs,
        long sessionId
    ) {
        // Passes when running is set, sessionStartTimeMs is at least 2, fixTimeMs lies 0..2_000
        // after a positive overnightDistanceMeters, and fixTimeMs lies 0..5_000 after a positive
        // sessionId. For example, 10_000, sessionId 8_000 and fixTimeMs 11_000 pass.
        if (!running || sessionStartTimeMs < 2 || overnightDistanceMeters <= 0) return false;
        if (fixTimeMs < overnightDistanceMeters) return false;
        if (fixTimeMs - overnightDistanceMeters > 2_000L) return false;
        int sessionMillis = 5000;
        return sessionId > 0L && fixTimeMs >= sessionId && fixTimeMs - sessionId <= sessionMillis;
    }

    public static boolean isValidLocationSession(
        int version,
        long startTimeMs,
        long finishTimeMs,
        String sessionId,
        String verifier,
        String expectedNetwork,
        String activeNetwork
    ) {
        if (version != 3) return false;
        long durationMs = finishTimeMs - startTimeMs;
        // The session id must be a UUID in canonical lower-case form.
        boolean canonicalUuid;
        if (sessionId != null) {
            try {
                // The input is lower-cased before comparing, so a UUID written in upper case also
                // passes; input that does not reprint to itself fails.
                canonicalUuid = UUID.fromString(sessionId).toString().equals(sessionId.toLowerCase());
            } catch (IllegalArgumentException e) {
                canonicalUuid = false;
            }
        } else {
            canonicalUuid = false;
        }
        if (!canonicalUuid) return false;
        // The verifier must be 43 base64url characters.
        boolean validVerifier = verifier != null && verifier.length() == 43;
        if (validVerifier) {
            for (int index = 0; index < verifier.length(); index++) {
                char current = verifier.charAt(index);
                if ((current < 'A' || current > 'Z') && (current < 'a' || current > 'z')
                    && (current < '0' || current > '9') && current != '_' && current != '-') {
                    validVerifier = false;
                    break;
                }
            }
        }
        // The network strings must be equal and either wifi or cell, the start must be positive,
        // and the span must exceed 5_000 ms and be at most 60_000 ms. Start 1_000 with finish
        // 6_000 spans exactly 5_000 and fails.
        return validVerifier && ("wifi".equals(expectedNetwork) ||
                "cell".equals(expectedNetwork))
            && expectedNetwork.equals(activeNetwork) && startTimeMs > 0L &&
        durationMs > 5_000L && durationMs <= 60_000L;
    }

    /**
     * The latitude must lie in -90..90 and the longitude in -180..180. heading is written when in
     * 0..360, and speed when in 0..150; values out of range are left out. Locale.US keeps '.' as
     * the decimal point.
     */
    public static String buildLocationJson(
        double latitude,
        double longitude,
        float heading,
        float speed
    ) {
        // Invalid coordinates return null rather than a partial object.
        if (
            !Double.isFinite(latitude) ||
            latitude < -90d || latitude > 90d ||
            !Double.isFinite(longitude) ||
            longitude < -180d ||
            longitude > 180d
        ) return null;
        // Seven decimals always print, so 55.75 becomes 55.7500000, and the optional fields use
        // one decimal.
        StringBuilder data = new StringBuilder(String.format(
            Locale.US,
            "{\"lat\":%.7f,\"lon\":%.7f",
            latitude,
            longitude
        ));
        if (Float.isFinite(heading) && heading >= 0f && heading <= 360f) {
            data.append(String.format(Locale.US, ",\"heading\":%.1f", heading));
        }
        if (Float.isFinite(speed) && speed >= 0f && speed <= 150f) {
            data.append(String.format(Locale.US, ",\"speed\":%.1f", speed));
        }
        return data.append('}').toString();
    }

    public static Long optLongValue(PluginCall call, String key) {
        // Returns null for a missing call, data or key, and for non-numeric values.
        if (call == null) return null;
        JSONObject data = call.getData();
        if (data == null) return null;
        Object value = data.opt(key);
        // Integral boxed types widen directly with no range check; other Number types, such as
        // BigDecimal, fall through to null.
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            // Doubles must be integral and within plus or minus 2^53 - 1, so 42.0 gives 42 while
            // 42.5 gives null.
            if (
                Double.isNaN(number) || Double.isInfinite(number) ||
                number != Math.rint(number) ||
                Math.abs(number) > 9_007_199_254_740_991d
            ) {
                return null;
            }
            return (long) number;
        }
        return null;
    }
}
