package online.norvador.app.plugins;

/**
 * Decides whether a location-triggered action may fire for a key. It fires at
 * most once per key (a new key re-arms it), honours a minimum gap and a
 * cooldown, and skips positions within 150 m of the last recorded fix when
 * that fix is less than 30 minutes old.
 */
public final class MovementGate {
    /**
     * armed is set on every trigger and cleared only when a different key arrives. Until then the
     * same key never fires again.
     */
    public boolean armed = false;
    public long lastTime = 0L;
    public long nextAllowed = 0L;
    public long lastKey = 0L;
    // Last recorded fix.
    public boolean hasLast = false;
    public double lastLat = 0, lastLon = 0;
    public long lastFixTime = 0;
    public long skippedCount = 0L;

    /**
     * Coordinates out of range are ignored, keeping the previous fix.
     */
    public synchronized void update(double lat, double lng, long nowMs) {
        if (!NorvaDorUtils.isValidCoordinateRange(lat, lng)) return;
        hasLast = true; lastLat = lat; lastLon = lng; lastFixTime = nowMs;
    }

    public synchronized boolean shouldTrigger(long nowMs, long minTriggerGapMs, long cooldownMs,
                                 long siteId, double lat, double lng) {
        // A different key resets the gate.
        if (lastKey != siteId) {
            armed = false; lastTime = 0L; nextAllowed = 0L; lastKey = siteId;
        }

        // nextAllowed is cooldown plus trigger time. For example, a 60,000 ms cooldown after a
        // trigger at t blocks until t + 60,000.
        if (armed || nowMs < nextAllowed) return false;

        if (lastTime > 0L && nowMs - lastTime < minTriggerGapMs) return false;

        // Snapshot of the last recorded fix.
        boolean hadFix = hasLast;
        double fixLat = lastLat, fixLng = lastLon;
        long fixTime = lastFixTime;

        if (NorvaDorUtils.isValidCoordinateRange(lat, lng)) {
            // No usable recent fix to compare with: fire.
            if (!hadFix || !NorvaDorUtils.isValidCoordinateRange(fixLat, fixLng) || nowMs < fixTime || nowMs - fixTime >= 30 * 60_000L) {
                armed = true;
                lastTime = nowMs;
                nextAllowed = Math.max(0L, cooldownMs) + nowMs;
                return true;
            }
            double distance = distMeters(fixLat, fixLng, lat, lng);
            // A position 100 m from a 10-minute-old fix is skipped; one 150 m or more away fires.
            if (distance >= 150) {
                armed = true;
                lastTime = nowMs;
                nextAllowed = Math.max(0L, cooldownMs) + nowMs;
                return true;
            }
        }
        // Counts only positions skipped by the distance rules or out-of-range input, not returns
        // blocked by armed, cooldown or gap.
        skippedCount++;
        return false;
    }

    /** Returns the great-circle distance in meters. */
    private static double distMeters(double lat1, double lng1,
                                   double lat2, double lng2) {
        // Mean Earth radius used by the haversine formula. For example, 0.001° of latitude gives
        // about 111 m.
        final double r = 6371000.0;
        final double phi1 = Math.toRadians(lat1);
        final double phi2 = Math.toRadians(lat2);
        final double dphi = Math.toRadians(lat2 - lat1);
        final double dlam = Math.toRadians(lng2 - lng1);
        final double a = Math.sin(dphi / 2) * Math.sin(dphi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dlam / 2) * Math.sin(dlam / 2);
        final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return r * c;
    }
}
