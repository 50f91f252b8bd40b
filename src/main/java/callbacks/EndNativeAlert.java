package callbacks;

import android.content.Context;

import online.norvador.app.plugins.CallRingingService;
import online.norvador.app.plugins.NorvaDorFirebaseMessagingService;

/**
 * Ends the native alert of a call that became terminal: kind 3 for a declined or ended call, kind
 * 4 for one that expired unanswered. It runs under the alert state's lock, and stops the ringing
 * service, the pending ring timeout and the stored pending call action.
 */
public final class EndNativeAlert implements Runnable {
    public final Context context;
    public final int kind;

    public EndNativeAlert(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        CallRingingService.stopRingingService(context);
        Runnable timeout = NorvaDorFirebaseMessagingService.callTimeout;
        if (timeout != null) {
            NorvaDorFirebaseMessagingService.mainHandler.removeCallbacks(timeout);
            NorvaDorFirebaseMessagingService.callTimeout = null;
        }
        context.getSharedPreferences("NorvaDorCalls", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
