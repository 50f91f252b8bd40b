package online.norvador.app.plugins;

/**
 * One Wi-Fi RTT range: the access point's coordinates, the measured distance in meters, and the
 * error of the distance and of the access point's position.
 */
public final class RttRangeSample {
    public final double latitude;
    public final double longitude;
    public final double distance;
    public final double distanceError;
    public final double positionError;

    public RttRangeSample(double latitude, double longitude, double distance, double distanceError, double positionError) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
        this.distanceError = distanceError;
        this.positionError = positionError;
    }
}
