package online.norvador.app.plugins;

/**
 * Two flags of a fix; PushInstallationHelper.defaultFlags has both off.
 */
public final class LocationFlags {
    public final boolean mocked;
    public final boolean fromCache;

    public LocationFlags(boolean mocked, boolean fromCache) {
        this.mocked = mocked;
        this.fromCache = fromCache;
    }
}
