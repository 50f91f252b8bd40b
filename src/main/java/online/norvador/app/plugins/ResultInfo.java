package online.norvador.app.plugins;

/**
 * Immutable result record. The constructor checks none of text, code or detail for null.
 */
public final class ResultInfo {
    public final boolean success;
    public final String text;
    public final String code;
    public final String detail;
    // The same values under the names CallKitPlugin reads: the call, its type and the message.
    public final String callId;
    public final String callType;
    public final String message;

    public ResultInfo(boolean success, String text, String code, String detail) {
        this.success = success;
        this.text = text;
        this.code = code;
        this.detail = detail;
        this.callId = text;
        this.callType = code;
        this.message = detail;
    }
}
