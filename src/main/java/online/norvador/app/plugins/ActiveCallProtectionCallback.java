package online.norvador.app.plugins;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Receives ActiveCallService's answer to one protection start: code 1 completes the registered
 * start as protected, any other code finishes it as failed with the service's message.
 */
public final class ActiveCallProtectionCallback extends ResultReceiver {
    public final ActiveCallRegistry registry;
    public final String requestId;

    public ActiveCallProtectionCallback(Handler handler, ActiveCallRegistry registry, String requestId) {
        super(handler);
        this.registry = registry;
        this.requestId = requestId;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        String message = resultData == null ? null : resultData.getString("message");
        registry.completeProtection(requestId, resultCode == 1, message == null ? "" : message);
    }
}
