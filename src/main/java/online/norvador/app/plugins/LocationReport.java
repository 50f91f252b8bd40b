/*
 * Immutable value for one reported fix. All six fields are set once in the constructor exactly as
 * given, with no range checks on coordinates, accuracy, percent or altitude, and a null source is
 * kept.
 */
package online.norvador.app.plugins;

/**
 * A fix as reported, with the source mode PushInstallationHelper.toLocationReport gives it.
 */
public final class LocationReport {
    public final double latitude;
    public final double longitude;
    public final float accuracy;
    public final int percent;
    public final double altitude;
    public final String source;

    public LocationReport(double latitude, double longitude, float accuracy, int percent, double altitude, String source) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.percent = percent;
        this.altitude = altitude;
        this.source = source;
    }
}
