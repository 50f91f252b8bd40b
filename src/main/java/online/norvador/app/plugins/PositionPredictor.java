/*
 * Shifts incoming positions toward a short-lived predicted target. start checks that the target
 * lies within an accuracy-based tolerance of the current position. It then seeds an offset that
 * moves over one second from the previous prediction's offset to the target offset. predict adds
 * that offset to each new position until a gap, a jump or a hold ends it; after a gap the offset
 * fades to zero over two seconds before the prediction is dropped. Every method that changes state
 * is synchronized on the instance.
 */
package online.norvador.app.plugins;

/**
 * Blends a predicted offset into incoming positions for a short time after a
 * prediction starts, and drops the prediction after a dropout or a large jump.
 */
public final class PositionPredictor {
        /**
         * Used only for the 300 m cap in predict's jump check: 60 s at 5 m/s.
         */
        private static final long MAX_ACCEPTED_GAP_MS = 60_000L;
        private static final long MAX_STATIONARY_GAP_MS = 60_000L;
        /**
         * Allowed gap since start when speed is above MIN_MOVING_SPEED_MPS; otherwise the 60 s
         * stationary gap applies.
         */
        private static final long MAX_MOVING_GAP_MS = 8_000L;
        private static final double MIN_MOVING_SPEED_MPS = 0.5;

        public double lastLatitude;
        public double lastLongitude;
        /**
         * Set to the start time and never advanced by predict, so every elapsed value is measured
         * from start; 0 means no prediction is running.
         */
        public long lastFixMillis;
        public long startMillis;
        /**
         * Time the allowed gap ran out, or 0 while still within it.
         */
        public long driftStartMillis;
        /**
         * Offsets are in degrees: offset fields hold the blended offset at start, and targetDelta
         * fields hold the target minus the start position.
         */
        public double offsetLatitude;
        public double offsetLongitude;
        public double targetDeltaLatitude;
        public double targetDeltaLongitude;
        public boolean active;
        public long lastUpdateMillis;
        public double maxErrorMeters;
        /**
         * predict falls back before this time; start resets it to 0.
         */
        public long blockedUntilMillis;
        public String source;

        /**
         * Returns false and leaves the predictor inactive when either point is invalid or out of
         * tolerance. Example: accuracy 20 m gives a 30 m tolerance, so a target 35 m away is
         * refused.
         */
        public synchronized boolean start(double currentLatitude, double currentLongitude,
                        double targetLatitude, double targetLongitude, double errorMeters,
                        float speedMps, float accuracyMeters, String predictionSource,
                        long startedAtMs) {
                boolean wasActive = active;
                active = false;
                if (!isValidCoordinate(currentLatitude, currentLongitude)
                                || !isValidCoordinate(targetLatitude, targetLongitude)) {
                        return false;
                }
                // A non-finite or negative error counts as 0.
                double safeError = Math.max(0.0, Double.isFinite(errorMeters) ? errorMeters : 0.0);
                double distance = haversineMeters(currentLatitude, currentLongitude,
                                targetLatitude, targetLongitude);
                if (Math.max(distance, safeError) > toleranceMeters(accuracyMeters)) {
                        return false;
                }
                // This runs against the previous prediction, before lastFixMillis is reset below.
                // With none active it returns the input, so the starting offset is zero.
                active = wasActive;
                // The new offset begins where the old prediction was placing this position, so a
                // restart blends on from the displayed point.
                PredictedPosition current = predict(currentLatitude, currentLongitude, speedMps,
                                startedAtMs);
                offsetLatitude = current.latitude - currentLatitude;
                offsetLongitude = current.longitude - currentLongitude;
                targetDeltaLatitude = targetLatitude - currentLatitude;
                targetDeltaLongitude = targetLongitude - currentLongitude;
                startMillis = startedAtMs;
                lastFixMillis = startedAtMs;
                driftStartMillis = 0L;
                lastLatitude = currentLatitude;
                lastLongitude = currentLongitude;
                // Reported as the error bound of every prediction from this start.
                maxErrorMeters = Math.max(distance, safeError);
                source = predictionSource;
                // Starting clears any hold set by holdUntil.
                blockedUntilMillis = 0L;
                active = true;
                return true;
        }

        /**
         * Tolerance is 1.5 times the reported accuracy, or 25 m when accuracy is missing,
         * non-finite or not positive, then clamped to 15 to 40 m. For example, 5 m gives 15, 20 m
         * gives 30 and 40 m gives 40.
         */
        public static double toleranceMeters(float accuracyMeters) {
                double tolerance = Float.isFinite(accuracyMeters) && accuracyMeters > 0F ? accuracyMeters * 1.5
                                : 25.0;
                return Math.max(15.0,
                                Math.min(40.0, tolerance));
        }

        public synchronized PredictedPosition predict(double latitude, double longitude,
                        float speedMps, long nowMs) {
                // With no fix since start, after a reset, a stop or during a hold, the input comes
                // back unchanged with no prediction.
                if (!isValidCoordinate(latitude, longitude)
                                || lastFixMillis <= 0L || !active || nowMs < blockedUntilMillis) {
                        return fallbackPrediction(latitude, longitude);
                }
                long elapsed = nowMs - lastFixMillis;
                if (elapsed < 0L) return fallbackPrediction(latitude, longitude);
                // Only speeds strictly above 0.5 m/s count as moving.
                long allowed = speedMps > MIN_MOVING_SPEED_MPS
                                ? MAX_MOVING_GAP_MS : MAX_STATIONARY_GAP_MS;
                long dropoutAt = lastFixMillis + allowed;
                // Set once, to the end of the allowed gap rather than to when the gap was noticed.
                // Example: with start at 10_000 and speed 2 m/s, dropoutAt is 18_000. A call at
                // 19_000 sets the drift start to 18_000 and halves the offset, and any call at
                // 20_000 or later ends the prediction.
                if (driftStartMillis == 0L && nowMs > dropoutAt) driftStartMillis = dropoutAt;
                if (driftStartMillis > 0L && nowMs - driftStartMillis >= 2_000L) {
                        // Resetting lastFixMillis makes every later predict fall back until start
                        // runs again.
                        lastFixMillis = 0L;
                        driftStartMillis = 0L;
                        return fallbackPrediction(latitude, longitude);
                }
                double elapsedSeconds = elapsed / 1000.0;
                double plausibleSpeed = Math.max(0.0, speedMps);
                // Allowed distance from the start position is at least 90 m and at most 300 m. For
                // example, 10 m/s after 5 s gives 10*5*2+60 = 160 m.
                double maximumDeviation = Math.min(
                                MAX_ACCEPTED_GAP_MS / 1000.0 * 5.0,
                                Math.max(90.0, plausibleSpeed * elapsedSeconds * 2.0 + 60.0));
                // A position farther than that is treated as a jump and ends the prediction.
                if (haversineMeters(latitude, longitude, lastLatitude, lastLongitude)
                                > maximumDeviation) {
                        lastFixMillis = 0L;
                        driftStartMillis = 0L;
                        return fallbackPrediction(latitude, longitude);
                }
                double[] offset = extrapolatedOffset(nowMs);
                double predictedLat = latitude + offset[0];
                double predictedLng = longitude + offset[1];
                // An offset that pushes past the coordinate bounds falls back for this call only;
                // the prediction stays active.
                if (!isValidCoordinate(predictedLat, predictedLng)) {
                        return fallbackPrediction(latitude, longitude);
                }
                return new PredictedPosition(predictedLat, predictedLng, true,
                                source, maxErrorMeters, elapsed);
        }

        /**
         * Blocks prediction for durationMs (a negative value counts as 0) and never shortens an
         * existing block: with a block until 5_000, holdUntil(1_000, 2_000) keeps 5_000. It also
         * deactivates the predictor, so prediction resumes only after start.
         */
        public synchronized void holdUntil(long nowMs, long durationMs) {
                active = false;
                blockedUntilMillis = Math.max(
                                blockedUntilMillis,
                                nowMs + Math.max(0L, durationMs));
        }

        /**
         * Keeps offsets and timestamps. A later start sees no active prediction and begins from a
         * zero offset.
         */
        public synchronized void stop() {
                active = false;
        }

        /**
         * Called from predict while its lock is held. progress runs from 0 to 1 over the first
         * second after start; for example, offset 0 and target delta 0.0002 give 0.0001 at 500 ms.
         * Once drift starts, the result is scaled down linearly and reaches zero 2 s later.
         */
        public double[] extrapolatedOffset(long nowMs) {
                if (lastFixMillis <= 0L) return new double[] {0.0, 0.0};
                double progress = Math.max(0.0, Math.min(1.0,
                                (nowMs - startMillis) / 1_000.0));
                double latitudeOffset = offsetLatitude
                                + (targetDeltaLatitude - offsetLatitude) * progress;
                double longitudeOffset = offsetLongitude
                                + (targetDeltaLongitude - offsetLongitude) * progress;
                if (driftStartMillis > 0L && nowMs - driftStartMillis > 0L) {
                        double weight = Math.max(0.0, 1.0
                                        - (nowMs - driftStartMillis) / 2_000.0);
                        latitudeOffset *= weight;
                        longitudeOffset *= weight;
                }
                return new double[] {latitudeOffset, longitudeOffset};
        }

        /**
         * Unchanged input marked as not predicted, with no source, zero error and elapsed -1.
         */
        public static PredictedPosition fallbackPrediction(double latitude,
                        double longitude) {
                return new PredictedPosition(
                                latitude,
                                longitude,
                                false,
                                null,
                                0.0,
                                -1L);
        }

        /**
         * Rejects NaN and infinities; the bounds are inclusive.
         */
        public static boolean isValidCoordinate(double latitude, double longitude) {
                return Double.isFinite(latitude) && Double.isFinite(longitude)
                                && latitude >= -90.0 && latitude <= 90.0
                                && longitude >= -180.0 && longitude <= 180.0;
        }

        /**
         * Great-circle distance on a sphere of radius 6,371,000 m; 0.001 degrees of latitude is
         * about 111 m.
         */
        public static double haversineMeters(double lat1, double lng1, double lat2, double lng2) {
                double latDelta = Math.toRadians(lat2 - lat1);
                double lngDelta = Math.toRadians(lng2 - lng1);
                double radLat1 = Math.toRadians(lat1);
                double radLat2 = Math.toRadians(lat2);

                double a = Math.sin(latDelta / 2) * Math.sin(latDelta / 2)
                                + Math.cos(radLat1) * Math.cos(radLat2)
                                                * Math.sin(lngDelta / 2) * Math.sin(lngDelta / 2);
                return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        }
}
