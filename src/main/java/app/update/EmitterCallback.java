package app.update;

import core.UnitValue;
import exceptions.AppUpdateException;
import functions.UnaryFunction;
import lang.FunctionBase;
import lang.NullChecks;
import reactive.Emitter;
import ru.rustore.sdk.appupdate.model.AppUpdateInfo;

// Forwards a result (kind 0) or an error (other kinds) to the emitter.
public final class EmitterCallback extends FunctionBase implements UnaryFunction {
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
                NullChecks.checkParameter("appUpdateInfo", appUpdateInfo);
                this.emitter.onSuccess(appUpdateInfo);
                return UnitValue.INSTANCE;
            case 1:
                AppUpdateException th = (AppUpdateException) obj;
                NullChecks.checkParameter("error", th);
                this.emitter.onError(th);
                return UnitValue.INSTANCE;
            case 2:
                AppUpdateException th2 = (AppUpdateException) obj;
                NullChecks.checkParameter("error", th2);
                this.emitter.onError(th2);
                return UnitValue.INSTANCE;
            case 3:
                AppUpdateException th3 = (AppUpdateException) obj;
                NullChecks.checkParameter("error", th3);
                this.emitter.onError(th3);
                return UnitValue.INSTANCE;
            case 4:
                AppUpdateException th4 = (AppUpdateException) obj;
                NullChecks.checkParameter("error", th4);
                this.emitter.onError(th4);
                return UnitValue.INSTANCE;
            // Kinds 1 to 4 and any other value behave identically: the error goes to onError.
            default:
                AppUpdateException th5 = (AppUpdateException) obj;
                NullChecks.checkParameter("error", th5);
                this.emitter.onError(th5);
                return UnitValue.INSTANCE;
        }
    }
}
