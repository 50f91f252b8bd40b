/*
 * Checks a freshly minted location-delivery session response against the stored record and, if
 * every binding and field rule passes, builds the replacement record. buildActiveRecord uses the
 * three regex patterns and parseIsoMillis for its field checks. isSameSession compares two records
 * by their identity fields. Validation failures, and JSON errors while copying fields, surface as
 * IllegalArgumentException.
 */
package online.norvador.app.plugins;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validates location delivery session responses and builds the stored session record.
 */
public abstract class DeliveryRecords {
    /**
     * Whole-string match for a hyphenated UUID with version digit 1 to 8 and variant digit 8, 9, a
     * or b. It is case-insensitive, although buildActiveRecord lowercases before matching anyway.
     */
    public static final Pattern UUID_PATTERN = Pattern.compile(
            "[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}",
            Pattern.CASE_INSENSITIVE);
    /**
     * Exactly 43 URL-safe base64 characters, with no padding character allowed.
     */
    public static final Pattern CAPABILITY_PATTERN =
            Pattern.compile("[A-Za-z0-9_-]{43}");
    /**
     * Three non-empty URL-safe base64 segments joined by dots; only the shape is checked here.
     */
    public static final Pattern JWT_PATTERN =
            Pattern.compile("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+");
    /**
     * Read-only set; add or remove on it throws UnsupportedOperationException.
     */
    public static final Set<String>
            REVOKED_ERROR_CODES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "LOCATION_DELIVERY_AUTH_SESSION_REVOKED",
            "LOCATION_DELIVERY_REFRESH_REJECTED",
            "LOCATION_DELIVERY_SESSION_REISSUE_REQUIRED",
            "LOCATION_DELIVERY_SESSION_REVOKED")));

    /**
     * Returns epoch milliseconds in UTC, or -1 for null, empty or unparseable input. A value
     * containing a dot is parsed with the .SSS fractional-second pattern, and one without a dot
     * uses the plain pattern.
     */
    public static long parseIsoMillis(String value) {
        if (value == null || value.isEmpty()) return -1L;
        String pattern = value.indexOf('.') >= 0
                ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
                : "yyyy-MM-dd'T'HH:mm:ss'Z'";
        // A new non-lenient formatter is built on each call, because SimpleDateFormat instances
        // hold mutable parsing state and are not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = format.parse(value);
            return date == null ? -1L : date.getTime();
        } catch (ParseException e) {
            return -1L;
        }
    }

    /**
     * A null a returns false, but b must be non-null. Session and auth-session ids compare
     * case-insensitively, installation ids exactly. Because the sessionVersion defaults differ (-1
     * and -2), two records that both lack sessionVersion never match.
     */
    public static boolean isSameSession(JSONObject a, JSONObject b) {
        return a != null
                && a.optString("sessionId").equalsIgnoreCase(b.optString("sessionId"))
                && a.optString("installationId").equals(b.optString("installationId"))
                && a.optString("authSessionId").equalsIgnoreCase(b.optString("authSessionId"))
                && a.optLong("sessionVersion", -1L) == b.optLong("sessionVersion", -2L);
    }

    public static JSONObject buildActiveRecord(JSONObject current,
                                        JSONObject minted,
                                        long now) {
        try {
            // Only a stored record in state ACTIVE can be replaced. A null current throws
            // NullPointerException, which the catch below does not wrap.
            if (!"ACTIVE".equals(current.optString("state"))) {
                throw new IllegalArgumentException("Stored delivery record is not active");
            }
            // Both ids are lowercased, so the binding check tolerates case differences but not
            // different ids.
            String sessionId = minted.optString("sessionId", "").toLowerCase(Locale.ROOT);
            String currentSessionId =
                    current.optString("sessionId", "").toLowerCase(Locale.ROOT);
            // The response must report success and name the same session, account and installation
            // as the stored record; account and installation ids compare exactly.
            if (!minted.optBoolean("success", false)
                    || !UUID_PATTERN.matcher(sessionId).matches()
                    || !sessionId.equals(currentSessionId)
                    || !current.optString("accountId").equals(minted.optString("accountId"))
                    || !current.optString("installationId").equals(minted.optString("installationId"))) {
                throw new IllegalArgumentException("Delivery response binding is invalid");
            }
            // Missing numbers default to 0 and missing strings to empty, so every absent field
            // fails a check below.
            long version = minted.optLong("sessionVersion", 0L);
            String accessToken = minted.optString("accessToken", "");
            long accessExpiresIn = minted.optLong("accessExpiresInSeconds", 0L);
            String refresh = minted.optString("refreshCapability", "");
            String revoke = minted.optString("revokeCapability", "");
            // An unparseable expiry gives -1, which fails the refreshExpiresAt <= now test for any
            // non-negative now.
            long refreshExpiresAt = parseIsoMillis(minted.optString("refreshExpiresAt", ""));
            JSONArray scopes = minted.optJSONArray("scopes");
            // A version equal to the stored one passes; only a lower one is rejected. The access
            // lifetime must be 1 to 86400 seconds, and scopes must hold exactly the single entry
            // location:update.
            if (!"ACTIVE".equals(minted.optString("state"))
                    || version < 1L || version < current.optLong("sessionVersion", 0L)
                    || accessToken.length() > 8192
                    || !JWT_PATTERN.matcher(accessToken).matches()
                    || accessExpiresIn < 1L || accessExpiresIn > 86400L
                    || !CAPABILITY_PATTERN.matcher(refresh).matches()
                    || !CAPABILITY_PATTERN.matcher(revoke).matches()
                    || refreshExpiresAt <= now
                    || scopes == null || scopes.length() != 1
                    || !"location:update".equals(scopes.optString(0))) {
                throw new IllegalArgumentException("Delivery response is invalid");
            }
            JSONObject record = new JSONObject();
            // Identity fields are copied from the stored record, not the response. getInt and
            // getString throw JSONException when a field is missing, and the catch below rewraps
            // it.
            record.put("version", current.getInt("version"));
            record.put("state", "ACTIVE");
            record.put("accountId", current.getString("accountId"));
            record.put("authSessionId", current.getString("authSessionId"));
            record.put("installationId", current.getString("installationId"));
            record.put("sessionId", sessionId);
            record.put("sessionVersion", version);
            record.put("accessToken", accessToken);
            SimpleDateFormat accessFormat = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            accessFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The relative lifetime becomes an absolute UTC time: now 1_000_000 with 3600 seconds
            // gives 4_600_000 ms.
            record.put("accessExpiresAt", accessFormat.format(
                    new Date(now + accessExpiresIn * 1000L)));
            record.put("refreshCapability", refresh);
            record.put("revokeCapability", revoke);
            SimpleDateFormat refreshFormat = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            refreshFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Reformatted with milliseconds, so an expiry given without fractional seconds is
            // stored with .000 added.
            record.put("refreshExpiresAt", refreshFormat.format(new Date(refreshExpiresAt)));
            record.put("scopes", new JSONArray().put("location:update"));
            return record;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Delivery record could not be built", e);
        }
    }
}
