package online.norvador.app.plugins;

import android.os.ResultReceiver;

/**
 * Immutable bundle of a ResultReceiver with its requestId, callId and callType. The constructor
 * checks none of them for null.
 */
public final class ReceiverRequest {
    public final ResultReceiver receiver;
    public final String requestId;
    public final String callId;
    public final String callType;

    public ReceiverRequest(ResultReceiver receiver, String requestId, String callId, String callType) {
        this.receiver = receiver;
        this.requestId = requestId;
        this.callId = callId;
        this.callType = callType;
    }
}
