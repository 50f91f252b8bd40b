package online.norvador.app.plugins;

/**
 * The native call handoff record kept in the "native_call_handoff" preferences. Status 1 is NONE,
 * 2 PENDING, 3 HANDED_OFF and 4 COMPENSATING (see CallStatusCodes.policyStatusName).
 */
public final class CallHandoffState {
    public final long generation;
    public final String callId;
    public final long answeredAt;
    public final int status;

    public CallHandoffState(int status, long generation, long answeredAt, String callId) {
        // Negative times are clamped to 0, so -500 is stored as 0.
        this.generation = Math.max(0L, generation);
        this.callId = NorvaDorUtils.trimToNull(callId);
        this.answeredAt = Math.max(0L, answeredAt);
        // A status of 0 is stored as 1.
        this.status = status == 0 ? 1 : status;
    }

    /**
     * Matches only when the given id equals callId. A state built with status 0 or 1 never
     * matches, because both are stored as 1. A null callId never matches either.
     */
    public boolean matches(String expectedCallId) {
        String normalized = NorvaDorUtils.trimToNull(expectedCallId);
        return normalized != null
            && normalized.equals(callId)
            && status != 1;
    }
}
