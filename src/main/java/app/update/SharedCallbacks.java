package app.update;

import core.UnitValue;
import exceptions.AppUpdateException;
import functions.UnaryFunction;
import java.util.Arrays;
import lang.FunctionBase;
import lang.NullChecks;
import reactive.Emitter;

public final class SharedCallbacks extends FunctionBase implements UnaryFunction {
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
            // Kinds 0 to 4 accept a UnitValue and kind 5 a Throwable. Each ignores its argument
            // and returns the unit.
            case 0:
                UnitValue jVar = (UnitValue) obj;
                NullChecks.checkParameter("it", jVar);
                return UnitValue.INSTANCE;
            case 1:
                UnitValue jVar2 = (UnitValue) obj;
                NullChecks.checkParameter("it", jVar2);
                return UnitValue.INSTANCE;
            case 2:
                UnitValue jVar3 = (UnitValue) obj;
                NullChecks.checkParameter("it", jVar3);
                return UnitValue.INSTANCE;
            case 3:
                UnitValue jVar4 = (UnitValue) obj;
                NullChecks.checkParameter("it", jVar4);
                return UnitValue.INSTANCE;
            case 4:
                UnitValue jVar5 = (UnitValue) obj;
                NullChecks.checkParameter("it", jVar5);
                return UnitValue.INSTANCE;
            case 5:
                Throwable th = (Throwable) obj;
                NullChecks.checkParameter("it", th);
                return UnitValue.INSTANCE;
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
                NullChecks.checkParameter("emitter", emitter);
                emitter.onError(new AppUpdateException("update not available"));
                return UnitValue.INSTANCE;
            default:
                Emitter emitter2 = (Emitter) obj;
                NullChecks.checkParameter("emitter", emitter2);
                emitter2.onError(new IllegalStateException("AppUpdateInfo object is already used. Call the method getAppUpdateInfo() again"));
                return UnitValue.INSTANCE;
        }
    }
}
