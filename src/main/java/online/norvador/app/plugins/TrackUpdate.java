package online.norvador.app.plugins;

/**
 * The state after a fix and the status NorvaDorUtils.evaluateFix gave it.
 */
public final class TrackUpdate {
    public final TrackState state;
    public final int status;

    public TrackUpdate(TrackState state, int status) {
        this.state = state;
        this.status = status;
    }
}
