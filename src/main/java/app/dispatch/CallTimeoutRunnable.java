/*
 * Holds the details of one incoming call and, when run, reports that call as missed through the
 * messaging service's handleMissedCall.
 */
package app.dispatch;

import online.norvador.app.plugins.NorvaDorFirebaseMessagingService;

/**
 * The ring timeout of a natively presented incoming call: when it fires, the call is missed.
 */
public final class CallTimeoutRunnable implements Runnable {
    public final NorvaDorFirebaseMessagingService service;
    public final String callId;
    public final String callerId;
    public final String callerName;
    public final String callType;

    public CallTimeoutRunnable(NorvaDorFirebaseMessagingService service, String callId, String callerId,
            String callerName, String callType) {
        this.service = service;
        this.callId = callId;
        this.callerId = callerId;
        this.callerName = callerName;
        this.callType = callType;
    }

    @Override
    public void run() {
        // handleMissedCall takes the call id last while the constructor takes it first, so keep
        // the argument order matched when changing either signature.
        service.handleMissedCall(callerId, callerName, callType, callId);
    }
}
