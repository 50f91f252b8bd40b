/*
 * Bundles several single-argument callbacks in one class, picked by kind: no-op consumers that
 * check their argument and return Unit, a byte-to-hex formatter, and two that fail an Emitter with
 * a fixed error. The static instances cover kinds 0 to 6, and kinds 7 and above are reached only
 * by constructing new instances.
 */
package app.update;

import kotlin.Unit;
import exceptions.AppUpdateException;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import reactive.Emitter;

public final class SharedCallbacks extends Lambda implements Function1 {
    public final int kind;

    public static final SharedCallbacks UNIT_CONSUMER_0 = new SharedCallbacks(1, 0);
    public static final SharedCallbacks UNIT_CONSUMER_1 = new SharedCallbacks(1, 1);
    public static final SharedCallbacks UNIT_CONSUMER_2 = new SharedCallbacks(1, 2);
    public static final SharedCallbacks UNIT_CONSUMER_3 = new SharedCallbacks(1, 3);
    public static final SharedCallbacks UNIT_CONSUMER_4 = new SharedCallbacks(1, 4);
    public static final SharedCallbacks UNIT_CONSUMER_5 = new SharedCallbacks(1, 5);
    /**
     * Despite its name, UNIT_CONSUMER_6 has kind 6, so it runs the hex-formatting branch and
     * returns a String.
     */
    public static final SharedCallbacks UNIT_CONSUMER_6 = new SharedCallbacks(1, 6);

    public SharedCallbacks(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        switch (kind) {
            // Kinds 0 to 4 accept a Unit and kind 5 a Throwable. Each ignores its argument
            // and returns the unit.
            case 0:
                Unit unit = (Unit) value;
                Intrinsics.checkNotNullParameter(unit, "it");
                return Unit.INSTANCE;
            case 1:
                Unit unit2 = (Unit) value;
                Intrinsics.checkNotNullParameter(unit2, "it");
                return Unit.INSTANCE;
            case 2:
                Unit unit3 = (Unit) value;
                Intrinsics.checkNotNullParameter(unit3, "it");
                return Unit.INSTANCE;
            case 3:
                Unit unit4 = (Unit) value;
                Intrinsics.checkNotNullParameter(unit4, "it");
                return Unit.INSTANCE;
            case 4:
                Unit unit5 = (Unit) value;
                Intrinsics.checkNotNullParameter(unit5, "it");
                return Unit.INSTANCE;
            case 5:
                Throwable error = (Throwable) value;
                Intrinsics.checkNotNullParameter(error, "it");
                return Unit.INSTANCE;
            case 6:
                // Formats a byte as two lowercase hex digits.
                byte byteValue = ((Number) value).byteValue();
                return String.format("%02x", byteValue);
            case 7:
                Emitter emitter = (Emitter) value;
                Intrinsics.checkNotNullParameter(emitter, "emitter");
                // Fails the emitter with an AppUpdateException instead of emitting a value.
                emitter.onError(new AppUpdateException("update not available"));
                return Unit.INSTANCE;
            default:
                Emitter emitter2 = (Emitter) value;
                Intrinsics.checkNotNullParameter(emitter2, "emitter");
                // Every kind above 7 lands here and fails the emitter with an
                // IllegalStateException that tells the caller to request the info again.
                emitter2.onError(new IllegalStateException("AppUpdateInfo object is already used. Call the method getAppUpdateInfo() again"));
                return Unit.INSTANCE;
        }
    }
}
