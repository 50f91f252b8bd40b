package online.norvador.app.plugins;

/**
 * Result of CallAlertState.beginOutgoing. When accepted, stateVersion is the version the call was
 * activated under, and the previous fields hold the presentation it replaced.
 */
public final class CallStartTicket {
    public final boolean accepted;
    public final String callId;
    public final long stateVersion;
    public final String previousCallId;
    public final int previousPhase;
    public final long previousDeadline;

    public CallStartTicket(boolean accepted, String callId, long stateVersion, String previousCallId,
            int previousPhase, long previousDeadline) {
        this.accepted = accepted;
        this.callId = callId;
        this.stateVersion = stateVersion;
        this.previousCallId = previousCallId;
        this.previousPhase = previousPhase;
        this.previousDeadline = previousDeadline;
    }
}
