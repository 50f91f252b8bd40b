package online.norvador.app.plugins;

/**
 * Immutable result record. The constructor checks none of callId, callType or message for null.
 */
public final class ResultInfo {
    public final boolean success;
    public final String callId;
    public final String callType;
    public final String message;

    public ResultInfo(boolean success, String callId, String callType, String message) {
        this.success = success;
        this.callId = callId;
        this.callType = callType;
        this.message = message;
    }
}
