/*
 * Adapts an Emitter to a one-argument Kotlin callback, where the kind chosen at construction
 * decides whether the argument is delivered as a success or an error. UpdateSourceFactory pairs
 * kind 0 with kind 1 for update-info requests and uses kinds 4 and 5 for its other flows.
 * UpdateServiceConnection reports its own failures straight to the emitter field.
 */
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
    public final int kind;
    public final Emitter emitter;

    public EmitterCallback(Emitter emitter, int kind) {
        super(1);
        this.kind = kind;
        this.emitter = emitter;
    }

    @Override
    public final Object invoke(Object value) {
        switch (kind) {
            case 0:
                // A value that is not an AppUpdateInfo fails the cast with ClassCastException, and
                // a null one is rejected by the check before it reaches the emitter.
                AppUpdateInfo appUpdateInfo = (AppUpdateInfo) value;
                Intrinsics.checkNotNullParameter(appUpdateInfo, "appUpdateInfo");
                this.emitter.onSuccess(appUpdateInfo);
                return Unit.INSTANCE;
            case 1:
                // Kinds 1 through 4 and the default all cast to AppUpdateException and call
                // onError the same way.
                AppUpdateException error = (AppUpdateException) value;
                Intrinsics.checkNotNullParameter(error, "error");
                this.emitter.onError(error);
                return Unit.INSTANCE;
            case 2:
                AppUpdateException error2 = (AppUpdateException) value;
                Intrinsics.checkNotNullParameter(error2, "error");
                this.emitter.onError(error2);
                return Unit.INSTANCE;
            case 3:
                AppUpdateException error3 = (AppUpdateException) value;
                Intrinsics.checkNotNullParameter(error3, "error");
                this.emitter.onError(error3);
                return Unit.INSTANCE;
            case 4:
                AppUpdateException error4 = (AppUpdateException) value;
                Intrinsics.checkNotNullParameter(error4, "error");
                this.emitter.onError(error4);
                return Unit.INSTANCE;
            default:
                AppUpdateException error5 = (AppUpdateException) value;
                Intrinsics.checkNotNullParameter(error5, "error");
                this.emitter.onError(error5);
                return Unit.INSTANCE;
        }
    }
}
