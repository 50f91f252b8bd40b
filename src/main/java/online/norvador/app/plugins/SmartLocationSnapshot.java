package online.norvador.app.plugins;

/**
 * Immutable copy of a location event together with the values derived from it.
 */
public final class SmartLocationSnapshot {
    public final long elapsedNanos;
    public final long trustEvidenceTimestamp;
    public final long timeMillis;

    public final boolean fromCache;
    public final boolean mocked;
    public final boolean independentlyVerified;
    public final boolean quarantineFlagged;
    public final boolean strictUnanchoredGnss;

    public final int provider;
    public final int satelliteCount;
    public final int sequence;

    public final double latitude;
    public final double longitude;
    public final double altitude;

    public final float accuracy;
    public final float bearing;
    public final float speed;

    public final String source;
    public final String trustKind;
    public final String trustBasis;

    /**
     * Reads every field from event, so a null event throws NullPointerException on the first line.
     */
    public SmartLocationSnapshot(LocationEvent event) {
        latitude = event.latitude;
        longitude = event.longitude;
        accuracy = event.accuracy;
        source = event.source;
        provider = event.provider;
        timeMillis = event.timestamp;
        bearing = event.heading;
        speed = event.speed;
        altitude = event.altitude;
        mocked = event.mockProviderDetected;
        fromCache = event.fromCache;
        satelliteCount = event.satellitesUsed;
        independentlyVerified = event.independentlyVerified;

        // The derived fields read source, independentlyVerified and timeMillis from this object,
        // so those must be assigned above; a final field read before assignment does not compile.
        trustEvidenceTimestamp = CallHelper.minPositive(timeMillis, event.trustEvidenceTimestamp);
        trustKind = CallHelper.classifyAnchor(source, independentlyVerified);
        trustBasis = CallHelper.classifyVerification(source, independentlyVerified);
        strictUnanchoredGnss = CallHelper.isStrictUnanchoredGnss(source);
        sequence = event.sequence;
        elapsedNanos = event.elapsedNanos;
        quarantineFlagged = event.quarantineFlagged;
    }
}
