package online.norvador.app.plugins;

/**
 * Mutable holder for the signal a fix is checked against; every field is zero until the owner
 * sets it.
 */
public final class LocationSignal {
    public long id;
    public boolean verified;

    public boolean isVerified() {
        return verified;
    }
}
