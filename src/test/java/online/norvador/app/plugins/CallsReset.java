/*
 * Resets the shared CallAlertState and the static call fields of the push service to their empty
 * values before each call test.
 */
package online.norvador.app.plugins;

/** Clears the process-wide call state a previous test left in this JVM. */
final class CallsReset {
    private CallsReset() {}

    static void clear() {
        // Both clears happen under the instance's lock, so no other code that locks the instance
        // sees a half-cleared state.
        synchronized (CallAlertState.instance) {
            CallAlertState.instance.reset();
            CallAlertState.instance.recentCallIds.clear();
        }
        NorvaDorFirebaseMessagingService.activeCallId = null;
        NorvaDorFirebaseMessagingService.callerId = null;
        NorvaDorFirebaseMessagingService.callerName = null;
        NorvaDorFirebaseMessagingService.callType = null;
        NorvaDorFirebaseMessagingService.callAnswered = false;
        NorvaDorFirebaseMessagingService.answeredAt = 0L;
        NorvaDorFirebaseMessagingService.callTimeout = null;
    }
}
