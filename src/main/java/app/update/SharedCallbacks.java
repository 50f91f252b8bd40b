package app.update;

import kotlin.Unit;
import exceptions.AppUpdateException;
import kotlin.jvm.functions.Function1;
import java.util.Arrays;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import reactive.Emitter;

public final class SharedCallbacks extends Lambda implements Function1 {
    public final int kind;

    /**
     * Shared instances exist only for kinds 0 to 6. Kind 7 and above need a new instance.
     */
    public static final SharedCallbacks UNIT_CONSUMER_0 = new SharedCallbacks(1, 0);
    public static final SharedCallbacks UNIT_CONSUMER_1 = new SharedCallbacks(1, 1);
    public static final SharedCallbacks UNIT_CONSUMER_2 = new SharedCallbacks(1, 2);
    public static final SharedCallbacks UNIT_CONSUMER_3 = new SharedCallbacks(1, 3);
    public static final SharedCallbacks UNIT_CONSUMER_4 = new SharedCallbacks(1, 4);
    public static final SharedCallbacks UNIT_CONSUMER_5 = new SharedCallbacks(1, 5);
    public static final SharedCallbacks UNIT_CONSUMER_6 = new SharedCallbacks(1, 6);

    public SharedCallbacks(int i, int i2) {
        super(i);
        this.kind = i2;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (kind) {
            // Kinds 0 to 4 accept a Unit and kind 5 a Throwable. Each ignores its argument
            // and returns the unit.
            case 0:
                Unit jVar = (Unit) obj;
                Intrinsics.checkNotNullParameter(jVar, "it");
                return Unit.INSTANCE;
            case 1:
                Unit jVar2 = (Unit) obj;
                Intrinsics.checkNotNullParameter(jVar2, "it");
                return Unit.INSTANCE;
            case 2:
                Unit jVar3 = (Unit) obj;
                Intrinsics.checkNotNullParameter(jVar3, "it");
                return Unit.INSTANCE;
            case 3:
                Unit jVar4 = (Unit) obj;
                Intrinsics.checkNotNullParameter(jVar4, "it");
                return Unit.INSTANCE;
            case 4:
                Unit jVar5 = (Unit) obj;
                Intrinsics.checkNotNullParameter(jVar5, "it");
                return Unit.INSTANCE;
            case 5:
                Throwable th = (Throwable) obj;
                Intrinsics.checkNotNullParameter(th, "it");
                return Unit.INSTANCE;
            case 6:
                // Formats a byte as two lowercase hex digits.
                byte byteValue = ((Number) obj).byteValue();
                // A value outside byte range keeps only its low 8 bits, so 256 prints "00".
                // Negative bytes print unsigned, so -1 gives "ff".
                Object[] objArr = {Byte.valueOf(byteValue)};
                return String.format("%02x", Arrays.copyOf(objArr, objArr.length));
            // Kind 7 fails the emitter with "update not available". Every higher kind reports a
            // reused AppUpdateInfo instead.
            case 7:
                Emitter emitter = (Emitter) obj;
                Intrinsics.checkNotNullParameter(emitter, "emitter");
                emitter.onError(new AppUpdateException("update not available"));
                return Unit.INSTANCE;
            default:
                Emitter emitter2 = (Emitter) obj;
                Intrinsics.checkNotNullParameter(emitter2, "emitter");
                emitter2.onError(new IllegalStateException("AppUpdateInfo object is already used. Call the method getAppUpdateInfo() again"));
                return Unit.INSTANCE;
        }
    }
}
