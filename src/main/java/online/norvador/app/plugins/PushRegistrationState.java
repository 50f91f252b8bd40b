package online.norvador.app.plugins;

public final class PushRegistrationState {
    public final String installationId;
    public final String credential;
    public final boolean registered;
    public final boolean unregistered;
    public final long generation;
    public final String language;
    public final long localeRevision;

    public PushRegistrationState(long generation, long localeRevision, String installationId, String credential, String status, String languageCode) {
        this.installationId = installationId;
        this.credential = credential;
        this.registered = "registered".equals(status);
        this.unregistered = "unregistered".equals(status);
        this.generation = generation;
        // Anything other than "en" in any case, including null, becomes "ru".
        this.language = !"en".equalsIgnoreCase(languageCode) ? "ru" : "en";
        // A negative revision is stored as 0. A status other than the two known values leaves both
        // flags false.
        this.localeRevision = Math.max(0, localeRevision);
    }

    public final boolean hasCredentials() {
        // Both installationId and credential must be non-empty.
        if (this.installationId != null && !this.installationId.isEmpty() && this.credential != null && !this.credential.isEmpty()) {
            return true;
        }

        return false;
    }
}
