/*
 * Immutable value holding one location fix. equals and hashCode cover the same eight fields in the
 * same order, so equal results always hash alike, and toString prints every field.
 */
package app.location;

import kotlin.jvm.internal.Intrinsics;

public final class GeolocationResult {
    public final double latitude;
    public final double longitude;
    public final double altitude;
    public final float accuracy;
    /**
     * The only nullable field: two nulls compare equal in equals, and null adds 0 to the hash.
     */
    public final Float altitudeAccuracy;
    public final float heading;
    public final float speed;
    public final long timestamp;

    public GeolocationResult(double latitude, double longitude, double altitude, float accuracy, Float altitudeAccuracy, float heading, float speed, long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.altitudeAccuracy = altitudeAccuracy;
        this.heading = heading;
        this.speed = speed;
        this.timestamp = timestamp;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GeolocationResult)) {
            return false;
        }
        GeolocationResult geolocationResult = (GeolocationResult) obj;
        // Double.compare and Float.compare are used instead of ==, so NaN equals NaN and 0.0
        // differs from -0.0, matching the boxed hashCode values used below.
        if (Double.compare(this.latitude, geolocationResult.latitude) != 0) {
            return false;
        }
        if (Double.compare(this.longitude, geolocationResult.longitude) != 0) {
            return false;
        }
        if (Double.compare(this.altitude, geolocationResult.altitude) != 0) {
            return false;
        }
        if (Float.compare(this.accuracy, geolocationResult.accuracy) != 0) {
            return false;
        }
        if (!Intrinsics.areEqual(this.altitudeAccuracy, geolocationResult.altitudeAccuracy)) {
            return false;
        }
        if (Float.compare(this.heading, geolocationResult.heading) != 0) {
            return false;
        }
        if (Float.compare(this.speed, geolocationResult.speed) != 0) {
            return false;
        }
        return this.timestamp == geolocationResult.timestamp;
    }

    @Override
    public final int hashCode() {
        // Each step adds the next field's hash to the running value and multiplies by 31. Int
        // overflow wraps silently, and a hash allows that.
        int withLatitude = Double.hashCode(this.latitude) * 31;
        int withLongitude = (Double.hashCode(this.longitude) + withLatitude) * 31;
        int withAltitude = (Double.hashCode(this.altitude) + withLongitude) * 31;
        int withAccuracy = (Float.hashCode(this.accuracy) + withAltitude) * 31;
        Float altAccuracy = this.altitudeAccuracy;
        // The nested terms continue the chain: altitudeAccuracy, heading and speed are each
        // multiplied by 31 again. The timestamp hash is added last and not multiplied.
        return Long.hashCode(this.timestamp) + ((Float.hashCode(this.speed) + ((Float.hashCode(this.heading) + ((withAccuracy + (altAccuracy == null ? 0 : altAccuracy.hashCode())) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "IONGLOCLocationResult(latitude=" + this.latitude + ", longitude=" + this.longitude + ", altitude=" + this.altitude + ", accuracy=" + this.accuracy + ", altitudeAccuracy=" + this.altitudeAccuracy + ", heading=" + this.heading + ", speed=" + this.speed + ", timestamp=" + this.timestamp + ")";
    }
}
