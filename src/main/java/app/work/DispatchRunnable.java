package app.work;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import online.norvador.app.plugins.CallKitPlugin;
import online.norvador.app.plugins.RuStoreUpdatePlugin;

import ru.rustore.sdk.appupdate.model.AppUpdateInfo;
import ru.rustore.sdk.appupdate.model.AppUpdateOptions;

/**
 * Runnable that carries four objects and a kind tag. run() picks the work by kind and casts the
 * objects to the types that case expects.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public DispatchRunnable(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 9: {
                // RuStoreUpdatePlugin.startUpdate posts this on the UI thread.
                RuStoreUpdatePlugin.onStartUpdateReady((RuStoreUpdatePlugin) this.first, (AppUpdateInfo) this.second,
                        (AppUpdateOptions) this.third, (PluginCall) this.fourth);
                return;
            }
            case 7: {
                // An incoming-call push while the app is in the foreground: the page hears of the
                // call at once, as the callAction MainActivity forwards for an INCOMING_CALL intent.
                CallKitPlugin plugin = CallKitPlugin.getInstance();
                if (plugin != null) {
                    JSObject data = new JSObject();
                    data.put("action", "INCOMING_CALL");
                    data.put("callId", (String) this.first);
                    data.put("callerId", (String) this.second);
                    data.put("callerName", (String) this.third);
                    data.put("callType", (String) this.fourth);
                    plugin.notifyCallEvent("callAction", data);
                }
                return;
            }
            default:
                throw new IllegalArgumentException("Unknown DispatchRunnable kind " + this.kind);
        }
    }
}
