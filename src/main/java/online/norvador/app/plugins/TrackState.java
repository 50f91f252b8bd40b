package online.norvador.app.plugins;

/**
 * Track filter state of one session: the accepted anchor, the pending fix that may confirm a jump
 * and how many fixes confirmed it so far.
 */
public final class TrackState {
    public final long sessionId;
    public final long lastTimestamp;
    public final TimedLocation anchor;
    public final TimedLocation pending;
    public final int pendingCount;

    public TrackState(long sessionId, long lastTimestamp, TimedLocation anchor, TimedLocation pending, int pendingCount) {
        this.sessionId = sessionId;
        this.lastTimestamp = lastTimestamp;
        this.anchor = anchor;
        this.pending = pending;
        this.pendingCount = pendingCount;
    }
}
