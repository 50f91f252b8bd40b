package online.norvador.app.plugins;

/**
 * A position from PositionPredictor. predicted is false when the input came back unchanged; then
 * source is null, errorMeters 0 and elapsedMs -1.
 */
public final class PredictedPosition {
    public final double latitude;
    public final double longitude;
    public final boolean predicted;
    public final String source;
    public final double errorMeters;
    public final long elapsedMs;

    public PredictedPosition(double latitude, double longitude, boolean predicted, String source,
                             double errorMeters, long elapsedMs) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.predicted = predicted;
        this.source = source;
        this.errorMeters = errorMeters;
        this.elapsedMs = elapsedMs;
    }
}
