/*
 * Immutable value holder for a location request's settings, with equality, hashing and text built
 * from all six fields. minUpdateInterval is the only nullable field and is compared null-safely.
 */
package app.location;

import kotlin.jvm.internal.Intrinsics;

public final class LocationOptions {
    public final long timeout;
    public final long maximumAge;
    public final boolean enableHighAccuracy;
    public final boolean enableLocationManagerFallback;
    public final long interval;
    /**
     * May be null; in equals two nulls are equal, and in hashCode a null adds 0.
     */
    public final Long minUpdateInterval;

    public LocationOptions(long timeout, long maximumAge, boolean enableHighAccuracy, boolean enableLocationManagerFallback, long interval, Long minUpdateInterval) {
        this.timeout = timeout;
        this.maximumAge = maximumAge;
        this.enableHighAccuracy = enableHighAccuracy;
        this.enableLocationManagerFallback = enableLocationManagerFallback;
        this.interval = interval;
        this.minUpdateInterval = minUpdateInterval;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LocationOptions)) {
            return false;
        }
        LocationOptions locationOptions = (LocationOptions) obj;
        if (this.timeout != locationOptions.timeout) {
            return false;
        }
        if (this.maximumAge != locationOptions.maximumAge) {
            return false;
        }
        if (this.enableHighAccuracy != locationOptions.enableHighAccuracy) {
            return false;
        }
        if (this.enableLocationManagerFallback != locationOptions.enableLocationManagerFallback) {
            return false;
        }
        if (this.interval != locationOptions.interval) {
            return false;
        }
        return Intrinsics.areEqual(this.minUpdateInterval, locationOptions.minUpdateInterval);
    }

    @Override
    public final int hashCode() {
        // Folds fields in declaration order with multiplier 31; e.g. timeout 0, maximumAge 0 and
        // enableHighAccuracy false give 1237 * 31 = 38347, since Boolean.hashCode is 1237 for
        // false and 1231 for true.
        int hashCode = (Boolean.hashCode(this.enableHighAccuracy) + (Long.hashCode(this.timeout) * 31 + Long.hashCode(this.maximumAge)) * 31) * 31;
        // Continuing that example with fallback false and interval 0: (1237 + 38347) * 31 * 31 =
        // 38040224, the full hash when minUpdateInterval is null.
        int partial = ((Boolean.hashCode(this.enableLocationManagerFallback) + hashCode) * 31 + Long.hashCode(this.interval)) * 31;
        Long minInterval = this.minUpdateInterval;
        return partial + (minInterval == null ? 0 : minInterval.hashCode());
    }

    @Override
    public final String toString() {
        // The text starts with IONGLOCLocationOptions rather than this class's name.
        return "IONGLOCLocationOptions(timeout=" + this.timeout + ", maximumAge=" + this.maximumAge + ", enableHighAccuracy=" + this.enableHighAccuracy + ", enableLocationManagerFallback=" + this.enableLocationManagerFallback + ", interval=" + this.interval + ", minUpdateInterval=" + this.minUpdateInterval + ")";
    }
}
