package online.norvador.app.plugins;

/**
 * An answer claimed on the incoming-call screen: the call, the alert state version it was claimed
 * under, and the handoff record's answer time (deadline) and generation. A refused answer has
 * accepted false.
 */
public final class AcceptedCallPresentation {
    public final boolean accepted;
    public final String callId;
    public final long stateVersion;
    public final long deadline;
    public final long generation;

    public AcceptedCallPresentation(boolean accepted, String callId, long stateVersion, long deadline,
            long generation) {
        this.accepted = accepted;
        this.callId = callId;
        this.stateVersion = stateVersion;
        this.deadline = deadline;
        this.generation = generation;
    }
}
