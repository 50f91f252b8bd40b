/*
 * Adapts RuStoreUpdatePlugin's static handlers to Kotlin one-argument functions, so one class can
 * serve as every success and failure listener of the update tasks. The kind fixed at construction
 * selects which handler invoke calls. The plugin and call it holds are passed along unchanged, and
 * the argument is cast to the type that handler takes. Every branch returns Unit.INSTANCE, as a
 * Kotlin function returning Unit must.
 */
package online.norvador.app.plugins;

import com.getcapacitor.PluginCall;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import ru.rustore.sdk.appupdate.model.AppUpdateInfo;

/**
 * Task listeners of RuStoreUpdatePlugin, chosen by kind: 0 completion failure, 1 check success,
 * 2 check failure, 3 start failure, 4 completion success, 5 start success.
 */
public final class RuStoreUpdateCallback extends Lambda implements Function1 {
    public final int kind;
    public final RuStoreUpdatePlugin plugin;
    public final PluginCall call;

    public RuStoreUpdateCallback(RuStoreUpdatePlugin plugin, PluginCall call, int kind) {
        // Arity of the Kotlin Lambda base; it matches the single argument that invoke takes.
        super(1);
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
                RuStoreUpdatePlugin.onCompleteFlexibleUpdateFailure(this.plugin, this.call, (Throwable) value);
                return Unit.INSTANCE;
            case 1:
                RuStoreUpdatePlugin.onCheckForUpdateSuccess(this.plugin, this.call, (AppUpdateInfo) value);
                return Unit.INSTANCE;
            case 2:
                RuStoreUpdatePlugin.onCheckForUpdateFailure(this.plugin, this.call, (Throwable) value);
                return Unit.INSTANCE;
            case 3:
                RuStoreUpdatePlugin.onStartUpdateFailure(this.plugin, this.call, (Throwable) value);
                return Unit.INSTANCE;
            case 4:
                // The completion-success handler takes no plugin, only the call and the Unit
                // result.
                RuStoreUpdatePlugin.onCompleteFlexibleUpdateSuccess(this.call, (Unit) value);
                return Unit.INSTANCE;
            // Any kind other than 0 to 4 lands here, so its argument is cast to Integer and
            // handled as a start success.
            default:
                RuStoreUpdatePlugin.onStartUpdateSuccess(this.call, (Integer) value);
                return Unit.INSTANCE;
        }
    }
}
