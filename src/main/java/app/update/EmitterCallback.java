package app.update;

import kotlin.Unit;
import exceptions.AppUpdateException;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import reactive.Emitter;
import ru.rustore.sdk.appupdate.model.AppUpdateInfo;

// Forwards a result (kind 0) or an error (other kinds) to the emitter.
public final class EmitterCallback extends Lambda implements Function1 {
    /**
     * Kind 0 expects an AppUpdateInfo. Every other value, including unknown ones, expects an
     * AppUpdateException.
     */
    public final int kind;
    public final Emitter emitter;

    public EmitterCallback(Emitter emitter, int i) {
        super(1);
        this.kind = i;
        this.emitter = emitter;
    }

    @Override
    public final Object invoke(Object obj) {
        // The cast runs before the emitter is called, so an argument of the wrong type for the
        // kind throws ClassCastException and never reaches the emitter.
        switch (kind) {
            case 0:
                AppUpdateInfo appUpdateInfo = (AppUpdateInfo) obj;
                Intrinsics.checkNotNullParameter(appUpdateInfo, "appUpdateInfo");
                this.emitter.onSuccess(appUpdateInfo);
                return Unit.INSTANCE;
            case 1:
                AppUpdateException th = (AppUpdateException) obj;
                Intrinsics.checkNotNullParameter(th, "error");
                this.emitter.onError(th);
                return Unit.INSTANCE;
            case 2:
                AppUpdateException th2 = (AppUpdateException) obj;
                Intrinsics.checkNotNullParameter(th2, "error");
                this.emitter.onError(th2);
                return Unit.INSTANCE;
            case 3:
                AppUpdateException th3 = (AppUpdateException) obj;
                Intrinsics.checkNotNullParameter(th3, "error");
                this.emitter.onError(th3);
                return Unit.INSTANCE;
            case 4:
                AppUpdateException th4 = (AppUpdateException) obj;
                Intrinsics.checkNotNullParameter(th4, "error");
                this.emitter.onError(th4);
                return Unit.INSTANCE;
            // Kinds 1 to 4 and any other value behave identically: the error goes to onError.
            default:
                AppUpdateException th5 = (AppUpdateException) obj;
                Intrinsics.checkNotNullParameter(th5, "error");
                this.emitter.onError(th5);
                return Unit.INSTANCE;
        }
    }
}
