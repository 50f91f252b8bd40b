package online.norvador.app.plugins;

/**
 * Mutable holder for the track filter settings; every field is zero until the owner sets it.
 */
public final class TrackConfig {
    public boolean enabled;
    public double maxSpeedMps;
    public long maxGapMillis;
    public int requiredConfirmations;
    public float maxAccuracyMeters;
}
