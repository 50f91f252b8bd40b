/*
 * Supplies Android telecom with Connection objects for incoming and outgoing calls, building a
 * CallConnectionHandle from the request extras and registering it with ConnectionRegistry. The
 * latest handle is kept in the static currentConnection, replacing any earlier one. Incoming calls
 * are also marked as ringing and take a static screen wake lock for up to 60 seconds. The static
 * helpers let other code release that lock and cancel the incoming-call notification.
 */
package online.norvador.app.plugins;

import android.app.NotificationManager;
import android.content.Context;
import android.os.BaseBundle;
import android.os.PowerManager;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import telecom.ConnectionRegistry;

/**
 * ConnectionService that creates the telecom connections for incoming
 * and outgoing calls.
 */
public class CallConnectionService extends ConnectionService {

    /**
     * Overwritten by each new incoming or outgoing connection, so only the latest one is reachable
     * here.
     */
    public static CallConnectionHandle currentConnection;
    public static PowerManager.WakeLock wakeLock;

    @Override
    public final Connection onCreateIncomingConnection(
        PhoneAccountHandle connectionManagerPhoneAccount,
        ConnectionRequest request
    ) {
        Log.i("CallConnection", "📞 Creating incoming connection");
        
        BaseBundle extras = request.getExtras();
        // The raw caller_name extra is passed through the stored notification locale before
        // display, while number and call type default to empty and voice when missing.
        String callerName = PushInstallationHelper.loadNotificationLocale(this)
            .callerName(extras.getString("caller_name"));
        String callerNumber = extras.getString("caller_id", "");
        String callType = extras.getString("call_type", "voice");
        
        // Create the connection handle
        currentConnection = new CallConnectionHandle(this, callerName, callerNumber, callType);
        ConnectionRegistry.register(currentConnection);
        
        // Set connection capabilities
        currentConnection.setConnectionCapabilities(
            Connection.CAPABILITY_HOLD |
            Connection.CAPABILITY_SUPPORT_HOLD |
            Connection.CAPABILITY_MUTE
        );
        
        // Show caller name and mark as ringing
        currentConnection.setCallerDisplayName(callerName, TelecomManager.PRESENTATION_ALLOWED);
        currentConnection.setRinging();
        
        // Acquire wake lock
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock object is created once and reused; the timed acquire is skipped while it is
        // still held from an earlier call, so a second call within 60 seconds does not extend the
        // timeout.
        if (wakeLock == null) {
            // SCREEN_BRIGHT_WAKE_LOCK and FULL_WAKE_LOCK are deprecated
            @SuppressWarnings("deprecation")
            int wakeFlags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
                           PowerManager.FULL_WAKE_LOCK | 
                           PowerManager.ACQUIRE_CAUSES_WAKEUP |
                           PowerManager.ON_AFTER_RELEASE;
            wakeLock = pm.newWakeLock(wakeFlags, "NorvaDor:CallWakeLock");
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire(60000L); // 60 seconds
        }
        
        return currentConnection;
    }

    @Override
    public final Connection onCreateOutgoingConnection(
        PhoneAccountHandle connectionManagerPhoneAccount,
        ConnectionRequest request
    ) {
        Log.i("CallConnection", "📤 Creating outgoing connection");
        
        BaseBundle extras = request.getExtras();
        String calleeName = extras.getString("callee_name", "");
        String calleeNumber = extras.getString("callee_id", "");
        String callType = extras.getString("call_type", "voice");
        
        currentConnection = new CallConnectionHandle(this, calleeName, calleeNumber, callType);
        ConnectionRegistry.register(currentConnection);
        // Outgoing calls start in the dialing state and take no wake lock.
        currentConnection.setDialing();
        
        return currentConnection;
    }

    @Override
    public final void onCreateIncomingConnectionFailed(
        PhoneAccountHandle connectionManagerPhoneAccount,
        ConnectionRequest request
    ) {
        Log.e("CallConnection", "❌ Failed to create incoming connection");
    }

    /**
     * Releases wake lock when call ends
     */
    public static void releaseWakeLock() {
        PowerManager.WakeLock lock = wakeLock;
        // A lock never created, or already released by its 60-second timeout, is left alone, so
        // this can be called whenever a call ends.
        if (lock != null && lock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Logs that ringing stopped
     */
    public static void stopRinging() {
        Log.i("CallConnection", "🔇 Ringing stopped");
    }

    /**
     * Cancels incoming call notification
     */
    public static void cancelIncomingNotification(CallConnectionService service) {
        NotificationManager nm = (NotificationManager) 
            service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses id 2001, the same id CallRingingService cancels as its incoming-call notification.
        nm.cancel(2001);
    }
}
