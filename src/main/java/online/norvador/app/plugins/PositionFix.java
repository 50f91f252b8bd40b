package online.norvador.app.plugins;

/**
 * A position solved from range samples by CallHelper.solveLocationFix: the residual is the RMSE of
 * the ranges and the geometry score the condition ratio of the normal equations.
 */
public final class PositionFix {
    public final double latitude;
    public final double longitude;
    public final double accuracy;
    public final double residualMeters;
    public final double geometryScore;
    public final int accessPointsUsed;

    public PositionFix(double latitude, double longitude, double accuracy, double residualMeters, double geometryScore, int accessPointsUsed) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.residualMeters = residualMeters;
        this.geometryScore = geometryScore;
        this.accessPointsUsed = accessPointsUsed;
    }
}
