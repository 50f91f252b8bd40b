package app.work;

import com.getcapacitor.PluginCall;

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
            default:
                throw new IllegalArgumentException("Unknown DispatchRunnable kind " + this.kind);
        }
    }
}
