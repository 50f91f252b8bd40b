package online.norvador.app.plugins;

/**
 * Outcome of a presentation claim in CallAlertState. accepted: the call may be presented at all;
 * claimed: this caller holds the native alert claim (claimToken) and must start it; acknowledge:
 * the visible web UI took the call. phase is the alert state's phase when the decision was made.
 * CallKitPlugin and the messaging service read the same values as startNativeAlert/allowed,
 * handedToUi and epoch.
 */
public final class PresentationDecision {
    public final boolean accepted;
    public final boolean claimed;
    public final boolean acknowledge;
    public final int phase;
    public final String reason;
    public final String callId;
    public final long claimToken;
    public final boolean startNativeAlert;
    public final boolean allowed;
    public final boolean handedToUi;
    public final long epoch;

    public PresentationDecision(boolean accepted, boolean claimed, boolean acknowledge, int phase,
            String reason, String callId, long claimToken) {
        this.accepted = accepted;
        this.claimed = claimed;
        this.acknowledge = acknowledge;
        this.phase = phase;
        this.reason = reason;
        this.callId = callId;
        this.claimToken = claimToken;
        this.startNativeAlert = claimed;
        this.allowed = claimed;
        this.handedToUi = acknowledge;
        this.epoch = claimToken;
    }
}
