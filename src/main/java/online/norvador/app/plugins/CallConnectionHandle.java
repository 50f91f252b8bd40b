package online.norvador.app.plugins;

import android.net.Uri;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;

/**
 * The telecom connection of one self-managed call, created by CallConnectionService. Answering
 * makes it active; rejecting or disconnecting ends it. Either way the incoming alert's wake lock
 * and notification are released.
 */
public final class CallConnectionHandle extends Connection {
    public final CallConnectionService service;
    public final String callType;

    public CallConnectionHandle(CallConnectionService service, String name, String number, String callType) {
        this.service = service;
        this.callType = callType;
        setAddress(Uri.fromParts("tel", number, null), TelecomManager.PRESENTATION_ALLOWED);
        setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED);
    }

    @Override
    public void onAnswer() {
        endIncomingAlert();
        setActive();
    }

    @Override
    public void onReject() {
        endIncomingAlert();
        finish(DisconnectCause.REJECTED);
    }

    @Override
    public void onDisconnect() {
        endIncomingAlert();
        finish(DisconnectCause.LOCAL);
    }

    private void endIncomingAlert() {
        CallConnectionService.stopRinging();
        CallConnectionService.cancelIncomingNotification(service);
        CallConnectionService.releaseWakeLock();
    }

    // A destroyed connection is no longer the service's current one.
    private void finish(int cause) {
        setDisconnected(new DisconnectCause(cause));
        destroy();
        if (CallConnectionService.currentConnection == this) {
            CallConnectionService.currentConnection = null;
        }
    }
}
