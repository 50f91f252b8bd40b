/*
 * Static checks that turn raw scoped-location parameters into a ScopedLocationSession or throw
 * IllegalArgumentException. createSession validates the token and version itself and delegates
 * both IDs to the normalizers.
 */
package online.norvador.app.plugins;

import java.util.Objects;
import java.util.regex.Pattern;

/** Validates scoped location session parameters and builds sessions from them. */
public abstract class ScopedLocationValidator {
    /**
     * UUID text form with a version digit from 1 to 8 and a variant digit of 8, 9, a or b.
     * normalizeSessionId lowercases the input before matching.
     */
    public static final Pattern SESSION_ID_PATTERN = Pattern.compile(
            "[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}",
            Pattern.CASE_INSENSITIVE);
    /**
     * An alphanumeric first character followed by 7 to 159 more characters, giving a total length
     * of 8 to 160.
     */
    public static final Pattern INSTALLATION_ID_PATTERN =
            Pattern.compile("[A-Za-z0-9][A-Za-z0-9._:-]{7,159}");
    // Three dot-separated base64url segments, as in a compact JWT.
    public static final Pattern TOKEN_PATTERN =
            Pattern.compile("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+");

    /** Creates a session after validating the token and version and normalizing both identifiers. */
    static public ScopedLocationSession createSession(
            String sessionId, String installationId, String accessToken, long sessionVersion, long tokenExpiryMs) {
        // Null becomes an empty string, which fails the pattern because each segment needs at
        // least one character. The 8192 limit applies to the trimmed token.
        String safeToken = accessToken == null ? "" : accessToken.trim();
        if (safeToken.length() > 8192 || !TOKEN_PATTERN.matcher(safeToken).matches()) {
            throw new IllegalArgumentException("Invalid scoped location access token");
        }
        // The version must be at least 1. tokenExpiryMs is passed through unchecked.
        if (sessionVersion < 1) {
            throw new IllegalArgumentException("Invalid scoped location session version");
        }
        return new ScopedLocationSession(
                sessionVersion,
                tokenExpiryMs,
                "active",
                normalizeSessionId(sessionId),
                normalizeInstallationId(installationId),
                safeToken);
    }

    /**
     * Compares every field. A null on either side gives false, even when both are null.
     */
    static public boolean isSameSession(ScopedLocationSession a, ScopedLocationSession b) {
        return a != null && b != null && a.tokenExpiryMs == b.tokenExpiryMs && a.version == b.version
                && Objects.equals(a.state, b.state)
                && Objects.equals(a.sessionId, b.sessionId)
                && Objects.equals(a.installationId, b.installationId)
                && Objects.equals(a.accessToken, b.accessToken);
    }

    static public String normalizeInstallationId(String installationId) {
        String normalized = installationId == null ? "" : installationId.trim();
        if (!INSTALLATION_ID_PATTERN.matcher(normalized).matches()) {
            throw new IllegalArgumentException("Invalid scoped location installation id");
        }
        return normalized;
    }

    static public String normalizeSessionId(String sessionId) {
        String normalized = sessionId == null ? "" : sessionId.trim().toLowerCase();
        if (!SESSION_ID_PATTERN.matcher(normalized).matches()) {
            throw new IllegalArgumentException("Invalid scoped location session id");
        }
        return normalized;
    }
}
