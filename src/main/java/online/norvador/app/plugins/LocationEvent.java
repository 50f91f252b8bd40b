/*
 * Holds one location fix with its trust, spoofing and map-matching details and flattens it into a
 * Capacitor JSObject in toJSObject. Position goes out under both short (lat, lon) and full key
 * names. Several key groups appear only when a flag, delivery mode or source test allows it, so
 * readers of the JSON must treat them as optional; the rest, success included, are always written.
 */
package online.norvador.app.plugins;

import com.getcapacitor.JSObject;

public final class LocationEvent implements CallbackMarker {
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
    /**
     * Starts at -1 from the constructor and is written out on every event.
     */
    public long mapMatchAgeMs;
    public float speed;
    public int stepCount;
    public boolean mapMatched;
    public boolean moving;
    public int warningPoints;
    public boolean spoofed;
    public boolean independentlyVerified;
    public boolean spoofQuarantine;
    /**
     * Gates the whole quarantine group in toJSObject; spoofQuarantine itself is only emitted when
     * this is set.
     */
    public boolean quarantineFlagged;
    public boolean nativeMotionValidated;
    public int satellitesUsed;
    public long constellationEvidenceTimestamp;
    public boolean mockProviderDetected;
    public double snapDistance;
    /**
     * 1 by default; only 2 (local only) and 3 (quarantine radio, server eligible) add delivery
     * keys to the output.
     */
    public int deliveryMode;
    /**
     * NaN means no raw coordinate; the raw keys are written only when both values are finite, so a
     * single NaN drops the pair.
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
     * Where the fix came from, as SmartLocationPlugin labels providers: 1 GNSS, 2 network, 3 fused,
     * 0 any other.
     */
    public int provider;
    public boolean fromCache;
    public int sequence;
    public long elapsedNanos;
    /** A fix the network provider measured, as opposed to one derived or cached. */
    public boolean hasRealFix;
    public boolean isDerived;

    public LocationEvent() {
        super();
        this.deliveryMode = 1;
        this.mapMatchAgeMs = -1L;
    }

    public final JSObject toJSObject() {
        JSObject json = new JSObject();
        json.put("lat", this.latitude);
        json.put("lon", this.longitude);
        json.put("latitude", this.latitude);
        json.put("longitude", this.longitude);
        json.put("accuracy", this.accuracy);
        json.put("source", this.source);
        json.put("confidence", this.confidence);
        json.put("timestamp", this.timestamp);
        // Sent as CallHelper.minPositive of the fix time and the separate trust evidence time, not
        // as trustEvidenceTimestamp directly.
        json.put("trustEvidenceTimestamp", CallHelper.minPositive(this.timestamp, this.trustEvidenceTimestamp));
        json.put("speed", this.speed);
        json.put("heading", this.heading);
        json.put("altitude", this.altitude);
        json.put("isMoving", this.moving);
        json.put("stepCount", this.stepCount);
        json.put("isSpoofed", this.spoofed);
        json.put("spoofReason", this.spoofReason);
        json.put("warningPoints", this.warningPoints);
        json.put("independentlyVerified", this.independentlyVerified);
        // Omitted when null or empty rather than written blank.
        if(this.radioAnchorSource != null && !this.radioAnchorSource.isEmpty()) {
            json.put("radioAnchorSource", this.radioAnchorSource);
        }

        if(this.quarantineFlagged) {
            json.put("spoofQuarantine", this.spoofQuarantine);
            // Always true when present; its presence marks a quarantine-flagged event.
            json.put("radioAnchorPresentation", true);
            json.put("positionMode", this.positionMode);
            json.put("nativeMotionValidated", this.nativeMotionValidated);
            json.put("radioMotionDecision", this.radioMotionDecision);
            json.put("continuityProven", this.continuityProven);
            json.put("allowAutoRecenter", this.allowAutoRecenter);
        }

        // Example: deliveryMode 2 yields localOnly true, serverEligible false and deliveryScope
        // local_only; the default 1 or any unlisted value writes none of these three keys.
        switch(this.deliveryMode) {
            case 2: {
                json.put("localOnly", true);
                json.put("serverEligible", false);
                json.put("deliveryScope", "local_only");
                break;
            }
            case 3: {
                json.put("localOnly", false);
                json.put("serverEligible", true);
                json.put("deliveryScope", "quarantine_radio_server");
                break;
            }
            default: {
                break;
            }
        }

        // Trust metadata is written on every event; kind and basis are both derived from source
        // and independentlyVerified.
        json.put("locationTrustVersion", 1);
        json.put("clientPlatform", "android_native");
        json.put("locationTrustKind", CallHelper.classifyAnchor(this.source, this.independentlyVerified));
        json.put("locationTrustBasis", CallHelper.classifyVerification(this.source, this.independentlyVerified));
        // Satellite and mock-provider evidence is attached only for sources
        // CallHelper.isStrictUnanchoredGnss accepts.
        if(CallHelper.isStrictUnanchoredGnss(this.source)) {
            json.put("satellitesUsed", this.satellitesUsed);
            json.put("constellationEvidenceTimestamp", this.constellationEvidenceTimestamp);
            json.put("mockProviderDetected", this.mockProviderDetected);
        }

        if(Double.isFinite(this.rawLatitude) && Double.isFinite(this.rawLongitude)) {
            json.put("rawLatitude", this.rawLatitude);
            json.put("rawLongitude", this.rawLongitude);
        }

        json.put("isMapMatched", this.mapMatched);
        json.put("roadName", this.roadName);
        json.put("snapDistance", this.snapDistance);
        json.put("mapMatchAgeMs", this.mapMatchAgeMs);
        json.put("success", true);
        return json;
    }
}
