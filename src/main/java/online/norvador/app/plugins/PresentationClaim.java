package online.norvador.app.plugins;

/**
 * Outcome of a presentation claim in CallAlertState. accepted: the call may be presented at all;
 * claimed: this caller holds the native alert claim (claimToken) and must start it; handedToUi:
 * the visible web UI took the call. phase is the alert state's phase when the claim was made.
 */
public final class PresentationClaim {
    public final boolean accepted;
    public final boolean claimed;
    public final boolean handedToUi;
    public final int phase;
    public final String reason;
    public final String callId;
    public final long claimToken;

    public PresentationClaim(boolean accepted, boolean claimed, boolean handedToUi, int phase,
            String reason, String callId, long claimToken) {
        this.accepted = accepted;
        this.claimed = claimed;
        this.handedToUi = handedToUi;
        this.phase = phase;
        this.reason = reason;
        this.callId = callId;
        this.claimToken = claimToken;
    }
}
