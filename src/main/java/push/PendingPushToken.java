package push;

/**
 * A push token waiting for the page to sync it, with the revision it was saved under.
 */
public final class PendingPushToken {
    public final String revision;
    public final String token;

    public PendingPushToken(String revision, String token) {
        this.revision = revision;
        this.token = token;
    }
}
