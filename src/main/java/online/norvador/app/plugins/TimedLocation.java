package online.norvador.app.plugins;

/**
 * A fix: coordinates, accuracy radius in meters and time in milliseconds.
 */
public final class TimedLocation {
    public final double latitude;
    public final double longitude;
    public final float accuracy;
    public final long time;

    public TimedLocation(double latitude, double longitude, float accuracy, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.time = time;
    }
}
