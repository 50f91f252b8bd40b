package online.norvador.app.plugins;

import android.os.ResultReceiver;

/**
 * Immutable bundle of a ResultReceiver with its action, payload and token. The constructor checks
 * none of them for null.
 */
public final class ReceiverRequest {
    public final ResultReceiver receiver;
    public final String action;
    public final String payload;
    public final String token;

    public ReceiverRequest(ResultReceiver receiver, String action, String payload, String token) {
        this.receiver = receiver;
        this.action = action;
        this.payload = payload;
        this.token = token;
    }
}
