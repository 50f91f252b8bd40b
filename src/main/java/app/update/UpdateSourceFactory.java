/*
 * Builds, for a given Emitter, the object that carries out one update flow. Kind 0 yields an
 * UpdateServiceConnection for update info, while kinds 1 and above yield a CallStartTicket wired
 * to callbacks on the same emitter. The provider supplies the Context and, for kind 0, the
 * dependencies. Any throwable raised while building, checked or not, is rethrown unchanged.
 */
package app.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import compat.PackageFlags;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import reactive.Emitter;
import ru.rustore.sdk.appupdate.model.AppUpdateParams;

public final class UpdateSourceFactory extends Lambda implements Function1 {
    public final int kind;
    public final PositionFix provider;

    public UpdateSourceFactory(PositionFix positionFix, int kind) {
        super(1);
        this.kind = kind;
        this.provider = positionFix;
    }

    @Override
    public final Object invoke(Object value) {
        try {
            switch (this.kind) {
                case 0:
                    Emitter emitter = (Emitter) value;
                    Intrinsics.checkNotNullParameter(emitter, "emitter");
                    PositionFix positionFix = this.provider;
                    Context context = positionFix.context;
                    int sdk = Build.VERSION.SDK_INT;
                    // From API 33 the flags-object overload of getPackageInfo is used, and older
                    // versions use the int overload. A missing package raises a checked
                    // NameNotFoundException, which the catch below rethrows.
                    PackageInfo packageInfo = sdk >= Build.VERSION_CODES.TIRAMISU ? context.getPackageManager().getPackageInfo(context.getPackageName(), PackageFlags.packageInfoFlags()) : context.getPackageManager().getPackageInfo(context.getPackageName(), 1);
                    // The version code comes from getLongVersionCode on API 28 and later, while
                    // older versions widen the int versionCode field.
                    AppUpdateParams params = new AppUpdateParams(sdk >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode);
                    String currentPackageName = context.getPackageName();
                    Intrinsics.checkNotNullExpressionValue(currentPackageName, "context.packageName");
                    // The kind 0 callback forwards the info as a success and the kind 1 callback
                    // forwards failures, so both outcomes reach the same emitter.
                    return new UpdateServiceConnection(context, positionFix.dependencies, currentPackageName, params, new EmitterCallback(emitter, 0), new EmitterCallback(emitter, 1));
                case 1:
                    Emitter emitter2 = (Emitter) value;
                    Intrinsics.checkNotNullParameter(emitter2, "emitter");
                    Context context2 = this.provider.context;
                    String packageName = context2.getPackageName();
                    Intrinsics.checkNotNullExpressionValue(packageName, "context.packageName");
                    return new CallStartTicket(context2, packageName, new CompletionCallback(emitter2, 1), new EmitterCallback(emitter2, 4), 2);
                default:
                    Emitter emitter3 = (Emitter) value;
                    Intrinsics.checkNotNullParameter(emitter3, "emitter");
                    Context context3 = this.provider.context;
                    String packageName2 = context3.getPackageName();
                    Intrinsics.checkNotNullExpressionValue(packageName2, "context.packageName");
                    // Same as kind 1, but with completion kind 2, error kind 5 and last argument
                    // 1.
                    return new CallStartTicket(context3, packageName2, new CompletionCallback(emitter3, 2), new EmitterCallback(emitter3, 5), 1);
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable escapes as is. The return type lets callers write throw, which keeps
        // the compiler's control flow checks satisfied.
        throw (T) thrown;
    }
}
