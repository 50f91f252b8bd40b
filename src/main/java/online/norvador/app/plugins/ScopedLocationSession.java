/*
 * Holds one scoped location session as a value that never changes after construction: its version,
 * its token expiry in milliseconds, its state, and the session, installation and access-token
 * strings.
 */
package online.norvador.app.plugins;

/**
 * A scoped location session as ScopedLocationValidator builds and compares it.
 */
public final class ScopedLocationSession {
    public final long version;
    public final long tokenExpiryMs;
    public final String state;
    public final String sessionId;
    public final String installationId;
    public final String accessToken;

    public ScopedLocationSession(long version, long tokenExpiryMs, String state, String sessionId,
                                 String installationId, String accessToken) {
        this.version = version;
        this.tokenExpiryMs = tokenExpiryMs;
        this.state = state;
        this.sessionId = sessionId;
        this.installationId = installationId;
        this.accessToken = accessToken;
    }
}
