/*
 * Holds the most recent text shared into the app through an ACTION_SEND intent until the
 * JavaScript side fetches it. receive() turns the intent into text, stores it with its arrival
 * time under LOCK, and fires a payload-free shareReceived event through the loaded plugin
 * instance, if there is one. consume() then takes the stored share and clears it. The pending
 * share is static, so a share received before the plugin loads is kept.
 */
package online.norvador.app.plugins;

import android.content.Intent;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "ShareTarget")
public class ShareTargetPlugin extends Plugin {

    private static final String TAG = "ShareTarget";
    private static final Object LOCK = new Object();

    /**
     * Set in load() and cleared on destroy only while it still refers to this object, so an older
     * instance's teardown cannot drop a newer one.
     */
    private static volatile ShareTargetPlugin instance;

    // Latest shared text, held until consume() takes it.
    private static String pendingText;
    private static long pendingAt;

    /**
     * Returns false and stores nothing for a null or non-SEND intent, or when building the text
     * throws or yields null. A newer share overwrites any unconsumed one.
     */
    public static boolean receive(Intent intent) {
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return false;

        String text;
        try {
            text = PushInstallationHelper.buildTextContent(
                intent.getType(),
                intent.getCharSequenceExtra(Intent.EXTRA_TEXT),
                intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT)
            );
        } catch (RuntimeException e) {
            Log.w(TAG, "Shared content rejected", e);
            return false;
        }
        if (text == null) return false;

        synchronized (LOCK) {
            pendingText = text;
            pendingAt = System.currentTimeMillis();
        }
        Log.i(TAG, "Shared text received (" + text.length() + " chars)");
        ShareTargetPlugin target = instance;
        if (target != null) {
            // The final true asks Capacitor to retain the event for listeners that register later.
            // The event carries no text, so listeners must call consume().
            target.notifyListeners("shareReceived", new JSObject(), true);
        }
        return true;
    }

    @Override
    public void load() {
        instance = this;
    }

    /**
     * Take-and-clear: the first call after a share gets {share: {text, receivedAt}}, and later
     * calls get {share: null} until the next share.
     */
    @PluginMethod
    public void consume(PluginCall call) {
        JSObject result = new JSObject();
        String text;
        long receivedAt;
        synchronized (LOCK) {
            text = pendingText;
            receivedAt = pendingAt;
            pendingText = null;
            pendingAt = 0L;
        }
        if (text == null) {
            result.put("share", JSONObject.NULL);
        } else {
            JSObject share = new JSObject();
            share.put("text", text);
            share.put("receivedAt", receivedAt);
            result.put("share", share);
        }
        call.resolve(result);
    }

    @Override
    public void handleOnDestroy() {
        if (instance == this) instance = null;
    }
}
