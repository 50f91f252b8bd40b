package online.norvador.app.plugins;

public final class LocationEvent {
    public float accuracy;
    public boolean allowAutoRecenter;
    public int confidence;
    public boolean continuityProven;
    public long lastFixTimestamp;
    public double latitude;
    public double longitude;
    public double altitude;
    public float heading;
    public long timestamp;
    public long trustEvidenceTimestamp;
    public long mapMatchAgeMs;
    public float speed;
    public int stepCount;
    public boolean mapMatched;
    public boolean moving;
    public int warningPoints;
    public boolean spoofed;
    public boolean independentlyVerified;
    public boolean spoofQuarantine;
    public boolean quarantineFlagged;
    public boolean nativeMotionValidated;
    public int satellitesUsed;
    public long constellationEvidenceTimestamp;
    public boolean mockProviderDetected;
    public double snapDistance;
    public int deliveryMode;
    /**
     * NaN keeps the raw coordinates out of the JSON until both have been given finite values.
     */
    public double rawLatitude = Double.NaN;
    public double rawLongitude = Double.NaN;
    public String spoofReason;
    public String source;
    public String positionMode;
    public String radioAnchorSource;
    public String radioMotionDecision;
    public String roadName;

    /**
     * A deliveryMode of 1 leaves the delivery keys out of the JSON. A mapMatchAgeMs of -1 is
     * written as is when no match age was set.
     */
    public LocationEvent() {
        super();
        this.deliveryMode = 1;
        this.mapMatchAgeMs = -1L;
    }

    /**
     * Builds the payload. Position goes out under both the short and the long keys, and "success"
     * is always true.
     */
    public final com.getcapacitor.w_2 a() {
        com.getcapacitor.w_2 json = new com.getcapacitor.w_2();
        json.h("lat", this.latitude);
        json.h("lon", this.longitude);
        json.h("latitude", this.latitude);
        json.h("longitude", this.longitude);
        json.h("accuracy", this.accuracy);
        json.j("source", this.source);
        json.f(this.confidence, "confidence");
        json.g(this.timestamp, "timestamp");
        json.g(CallHelper.minPositive(this.timestamp, this.trustEvidenceTimestamp), "trustEvidenceTimestamp");
        json.h("speed", this.speed);
        json.h("heading", this.heading);
        json.h("altitude", this.altitude);
        json.k("isMoving", this.moving);
        json.f(this.stepCount, "stepCount");
        json.k("isSpoofed", this.spoofed);
        json.j("spoofReason", this.spoofReason);
        json.f(this.warningPoints, "warningPoints");
        json.k("independentlyVerified", this.independentlyVerified);
        // Null and empty anchor sources are both left out rather than written blank.
        if(this.radioAnchorSource != null && !this.radioAnchorSource.isEmpty()) {
            json.j("radioAnchorSource", this.radioAnchorSource);
        }

        // The quarantine fields are written together, and only when quarantineFlagged is set.
        // radioAnchorPresentation is then always true.
        if(this.quarantineFlagged) {
            json.k("spoofQuarantine", this.spoofQuarantine);
            json.k("radioAnchorPresentation", true);
            json.j("positionMode", this.positionMode);
            json.k("nativeMotionValidated", this.nativeMotionValidated);
            json.j("radioMotionDecision", this.radioMotionDecision);
            json.k("continuityProven", this.continuityProven);
            json.k("allowAutoRecenter", this.allowAutoRecenter);
        }

        // Only modes 2 and 3 write localOnly, serverEligible and deliveryScope. The default of 1,
        // and any other value, leaves all three absent.
        switch(this.deliveryMode) {
            case 2: {
                json.k("localOnly", true);
                json.k("serverEligible", false);
                json.j("deliveryScope", "local_only");
                break;
            }
            case 3: {
                json.k("localOnly", false);
                json.k("serverEligible", true);
                json.j("deliveryScope", "quarantine_radio_server");
                break;
            }
            default: {
                break;
            }
        }

        json.f(1, "locationTrustVersion");
        json.j("clientPlatform", "android_native");
        json.j("locationTrustKind", CallHelper.classifyAnchor(this.source, this.independentlyVerified));
        json.j("locationTrustBasis", CallHelper.classifyVerification(this.source, this.independentlyVerified));
        // Satellite and mock-provider evidence is sent only for sources that
        // CallHelper.isStrictUnanchoredGnss accepts.
        if(CallHelper.isStrictUnanchoredGnss(this.source)) {
            json.f(this.satellitesUsed, "satellitesUsed");
            json.g(this.constellationEvidenceTimestamp, "constellationEvidenceTimestamp");
            json.k("mockProviderDetected", this.mockProviderDetected);
        }

        // Both values must be finite. A single finite raw coordinate is dropped.
        if(Double.isFinite(this.rawLatitude) && Double.isFinite(this.rawLongitude)) {
            json.h("rawLatitude", this.rawLatitude);
            json.h("rawLongitude", this.rawLongitude);
        }

        json.k("isMapMatched", this.mapMatched);
        json.j("roadName", this.roadName);
        json.h("snapDistance", this.snapDistance);
        json.g(this.mapMatchAgeMs, "mapMatchAgeMs");
        json.k("success", true);
        return json;
    }
}
