/*
 * Lets the web layer remove posted notifications by a string key. Chat notifications are addressed
 * by a chat id that gets a "chat:" prefix. Both plugin methods reject a missing or empty argument,
 * then delegate to the private cancelByKey. That method holds CallHelper.stateLock and then the
 * KeyedLockCache class lock, drops the key from KeyedLockCache.locks, and cancels the notification
 * tagged with the key under two ids.
 */
package online.norvador.app.plugins;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeNotifications")
public class NativeNotificationsPlugin extends Plugin {

    private static final String TAG = "NativeNotifications";
    private static final int REGULAR_NOTIFICATION_ID_BASE = 2000;

    @PluginMethod
    public void cancelByKey(PluginCall call) {
        String key = call.getString("key", "");
        // A null or empty key is rejected before any lock is taken. The same rule holds for chatId
        // below.
        if (key == null || key.isEmpty()) {
            call.reject("key is required");
            return;
        }

        cancelByKey(key);

        JSObject ret = new JSObject();
        ret.put("success", true);
        // The result reports success even when the private cancel caught and logged an exception.
        call.resolve(ret);
    }

    @PluginMethod
    public void cancelChatNotifications(PluginCall call) {
        String chatId = call.getString("chatId", "");
        if (chatId == null || chatId.isEmpty()) {
            call.reject("chatId is required");
            return;
        }

        // For example, chatId "42" cancels the tag "chat:42".
        cancelByKey("chat:" + chatId);

        JSObject ret = new JSObject();
        ret.put("success", true);
        call.resolve(ret);
    }

    private void cancelByKey(String key) {
        // The locks are nested as stateLock first, then KeyedLockCache.class. Taking the same two
        // locks in the opposite order anywhere else could deadlock.
        synchronized (CallHelper.stateLock) {
            synchronized (KeyedLockCache.class) {
                KeyedLockCache.locks.remove(key);
            }
            try {
                NotificationManager nm =
                        (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    // The remainder lies strictly between -100000 and 100000, so Math.abs cannot
                    // overflow and the id falls in 2000..101999. For example, hashCode -123456789
                    // gives a remainder of -56789, so the id is 58789.
                    int notificationId = REGULAR_NOTIFICATION_ID_BASE
                            + (Math.abs(key.hashCode() % 100000));
                    // Both id 0 and the derived id are cancelled under the same tag. Cancelling a
                    // notification that is not showing does nothing.
                    nm.cancel(key, 0);
                    nm.cancel(key, notificationId);
                    Log.i(TAG, "Cancelled notification");
                }
            } catch (Exception e) {
                // Failures are only logged, so the JavaScript caller is not told about them.
                Log.w(TAG, "Failed to cancel notification: " + e.getMessage());
            }
        }
    }
}
