package online.norvador.app.plugins;

/**
 * The anchor a radio fix was last accepted for and the time of that fix.
 */
public final class LocationState {
    public final long anchorId;
    public final long anchorTime;

    public LocationState(long anchorId, long anchorTime) {
        this.anchorId = anchorId;
        this.anchorTime = anchorTime;
    }
}
