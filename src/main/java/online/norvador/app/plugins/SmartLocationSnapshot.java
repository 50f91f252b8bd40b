package online.norvador.app.plugins;

/**
 * Immutable copy of a location event together with the values derived from it.
 */
public final class SmartLocationSnapshot {
    public final long elapsedNanos;
    public final long sessionHash;
    public final long timeMillis;

    public final boolean fromCache;
    public final boolean mocked;
    public final boolean hasSessionSignature;
    public final boolean flagged;
    public final boolean validSession;

    public final int provider;
    public final int satelliteCount;
    public final int sequence;

    public final double latitude;
    public final double longitude;
    public final double altitude;

    public final float accuracy;
    public final float bearing;
    public final float speed;

    public final String sessionId;
    public final String sessionLabel;
    public final String sessionTag;

    /**
     * Reads every field from event, so a null event throws NullPointerException on the first line.
     */
    public SmartLocationSnapshot(LocationEvent event) {
        latitude = event.latitude;
        longitude = event.longitude;
        accuracy = event.accuracy;
        sessionId = event.source;
        provider = event.provider;
        timeMillis = event.timestamp;
        bearing = event.heading;
        speed = event.speed;
        altitude = event.altitude;
        mocked = event.mockProviderDetected;
        fromCache = event.fromCache;
        satelliteCount = event.satellitesUsed;
        hasSessionSignature = event.independentlyVerified;

        // The derived fields read sessionId, hasSessionSignature and timeMillis from this object,
        // so those must be assigned above; a final field read before assignment does not compile.
        sessionHash = CallHelper.minPositive(timeMillis, event.trustEvidenceTimestamp);
        sessionLabel = CallHelper.classifyAnchor(sessionId, hasSessionSignature);
        sessionTag = CallHelper.classifyVerification(sessionId, hasSessionSignature);
        validSession = CallHelper.isStrictUnanchoredGnss(sessionId);
        sequence = event.sequence;
        elapsedNanos = event.elapsedNanos;
        flagged = event.quarantineFlagged;
    }
}
