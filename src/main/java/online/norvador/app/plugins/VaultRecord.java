package online.norvador.app.plugins;

import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location delivery session record as LocationDeliveryVaultPlugin stores it, with the binding
 * fields it compares. The shape is the one DeliveryRecords.buildActiveRecord builds; an invalid
 * record throws IllegalArgumentException.
 */
public final class VaultRecord {
    /**
     * This is 2^53 − 1, the largest integer a JavaScript number holds exactly.
     */
    private static final long JAVASCRIPT_MAX_SAFE_INTEGER = 9_007_199_254_740_991L;

    public final JSONObject json;
    public final String sessionId;
    public final String installationId;
    public final String authSessionId;
    public final Long sessionVersion;

    private VaultRecord(JSONObject json) {
        this.json = json;
        Object session = json.opt("sessionId");
        Object installation = json.opt("installationId");
        Object authSession = json.opt("authSessionId");
        // The binding fields must be strings; the session id has the UUID shape the server mints.
        if (!(session instanceof String) || !DeliveryRecords.UUID_PATTERN.matcher((String) session).matches()
                || !(installation instanceof String) || ((String) installation).isEmpty()
                || !(authSession instanceof String) || ((String) authSession).isEmpty()) {
            throw new IllegalArgumentException("Record binding is invalid");
        }
        this.sessionId = (String) session;
        this.installationId = (String) installation;
        this.authSessionId = (String) authSession;
        // sessionVersion may be absent; when present it is a whole number from 1 to 2^53 − 1.
        Object version = json.opt("sessionVersion");
        if (version == null || version == JSONObject.NULL) {
            this.sessionVersion = null;
        } else {
            if (!(version instanceof Number)) {
                throw new IllegalArgumentException("sessionVersion is invalid");
            }
            double value = ((Number) version).doubleValue();
            long integer = ((Number) version).longValue();
            if (!Double.isFinite(value) || value != integer || integer < 1 || integer > JAVASCRIPT_MAX_SAFE_INTEGER) {
                throw new IllegalArgumentException("sessionVersion is invalid");
            }
            this.sessionVersion = integer;
        }
        // Credentials that are present must have the shapes DeliveryRecords checks.
        String accessToken = json.optString("accessToken", null);
        if (accessToken != null && (accessToken.length() > 8192 || !DeliveryRecords.JWT_PATTERN.matcher(accessToken).matches())) {
            throw new IllegalArgumentException("accessToken is invalid");
        }
        for (String key : new String[] { "refreshCapability", "revokeCapability" }) {
            String capability = json.optString(key, null);
            if (capability != null && !DeliveryRecords.CAPABILITY_PATTERN.matcher(capability).matches()) {
                throw new IllegalArgumentException(key + " is invalid");
            }
        }
    }

    public static VaultRecord fromRecord(JSObject record) {
        return parse(record.toString());
    }

    public static VaultRecord parse(String text) {
        try {
            return new VaultRecord(new JSONObject(text));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Record is not a JSON object", e);
        }
    }
}
