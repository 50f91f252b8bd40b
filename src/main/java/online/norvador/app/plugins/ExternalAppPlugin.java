/*
 * Builds a Telegram start link from the call's telegramBot and startToken, then hands it to
 * whichever app handles ACTION_VIEW. The call resolves only after the activity starts, and is
 * rejected when the link cannot be built or no app takes it.
 */
package online.norvador.app.plugins;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Opens the one external link the app knows: the Telegram start link of the allowlisted bot.
 */
@CapacitorPlugin(name = "ExternalApp")
public class ExternalAppPlugin extends Plugin {
    private static final String TAG = "ExternalApp";

    @PluginMethod
    public void openTelegram(PluginCall call) {
        String link;
        try {
            // A link that cannot be built surfaces as IllegalArgumentException, and its message
            // becomes the rejection reason.
            link = TelegramStartLinks.buildStartLink(call.getString("telegramBot"), call.getString("startToken"));
        } catch (IllegalArgumentException e) {
            call.reject(e.getMessage());
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // FLAG_ACTIVITY_NEW_TASK opens the handling app in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app handles the Telegram link");
            call.reject("No app can open the Telegram link");
            return;
        }
        call.resolve();
    }
}
