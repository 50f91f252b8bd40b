/*
 * Runs a started, unbound Android service whose only job is to hold an ongoing, silent foreground
 * notification; it does no location work itself. onCreate publishes the instance in a static field
 * and prepares the notification channel, onStartCommand promotes the service to foreground and
 * sets running, and onDestroy clears both. The static isRunning check therefore reflects whether a
 * live instance got through startForeground. The service also stops itself when the app task is
 * removed from recents.
 */
package online.norvador.app.plugins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import online.norvador.app.MainActivity;
import online.norvador.app.R;

public class BackgroundLocationService extends Service {
    /**
     * Set true only after startForeground succeeds, so an instance whose promotion was refused
     * still reports not running.
     */
    public volatile boolean running = false;

    public static volatile BackgroundLocationService instance;

    /**
     * Needs both a live instance and a successful foreground start; between onCreate and
     * onStartCommand it returns false.
     */
    public static boolean isRunning() {
        return instance != null && instance.running;
    }

    public final Notification buildNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity in a fresh task, clearing any existing one;
        // the immutable PendingIntent with request code 0 is updated in place on each build.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, pendingFlags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "background_location_silent_v2");
        builder.setContentTitle("«Готов помогать» включено");
        builder.setContentText("Показываем вас помощникам рядом. Уведомление исчезнет, когда выключите «Готов помогать»");
        builder.setSmallIcon(R.drawable.ic_stat_notify);
        builder.setContentIntent(pendingIntent);
        builder.setOngoing(true);
        builder.setSilent(true);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        return builder.build();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Published first so isRunning can see this instance, while running stays false until
        // onStartCommand.
        instance = this;
        Log.i("BackgroundLocation", "🚀 Notification service created; SmartLocationPlugin remains the tracking owner");

        // Silent channel for the ongoing service notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationSetup.createSilentLocationChannel();
            
            NotificationSetup.setBypassDnd(channel);
            channel.setSound(null, null);
            channel.setShowBadge(false);
            NotificationSetup.setLightGreen(channel);
            NotificationSetup.setLightRed(channel);
            
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // The new silent channel is registered before the background-location channel is
            // deleted, and both steps are skipped when no NotificationManager is available.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                NotificationSetup.deleteBackgroundLocationChannel(notificationManager);
            }
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("BackgroundLocation", "▶️ Service started - showing foreground notification");
        try {
            // Notification id 1001 is also cancelled by PushTokenBridgePlugin's logout teardown.
            startForeground(1001, buildNotification());
        } catch (RuntimeException exception) {
            // The platform may refuse the foreground service; stop without retrying.
            Log.w(
                "BackgroundLocation",
                "⚠️ Location foreground service refused by the platform; staying foreground-only",
                exception
            );
            running = false;
            stopSelf(startId);
            return Service.START_NOT_STICKY;
        }
        running = true;
        // START_NOT_STICKY on both paths means the system does not recreate the service after
        // killing it; a new start request is needed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        Log.i("BackgroundLocation", "🛑 App task removed (swiped from recents)");
        Log.i("BackgroundLocation", "🛑 Tracking owner removed; stopping notification-only service");
        // Removes the notification and stops the service when the user swipes the app away, so the
        // notification does not outlive the app's task.
        stopForeground(true);
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Cleared after super.onDestroy so isRunning returns false from here on; a later onCreate
        // sets a new instance.
        running = false;
        instance = null;
        Log.i("BackgroundLocation", "⏹️ Service destroyed");
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
