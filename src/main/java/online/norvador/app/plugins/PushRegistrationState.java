package online.norvador.app.plugins;

public final class PushRegistrationState {
    public final String revision;
    public final String token;
    public final boolean registered;
    public final boolean unregistered;
    public final long timestamp;
    public final String language;
    public final long ttl;

    public PushRegistrationState(long timestamp, long ttlMs, String revision, String token, String status, String languageCode) {
        this.revision = revision;
        this.token = token;
        this.registered = "registered".equals(status);
        this.unregistered = "unregistered".equals(status);
        this.timestamp = timestamp;
        // Anything other than "en" in any case, including null, becomes "ru".
        this.language = !"en".equalsIgnoreCase(languageCode) ? "ru" : "en";
        // A negative ttl is stored as 0. A status other than the two known values leaves both
        // flags false.
        this.ttl = Math.max(0, ttlMs);
    }

    public final boolean hasCredentials() {
        // Both revision and token must be non-empty.
        String actual_revision = this.revision;
        if (actual_revision != null && !actual_revision.isEmpty() && this.token != null && !this.token.isEmpty()) {
            return true;
        }

        return false;
    }
}
