// Stand-in for the RuStore app-update SDK's update manager (the SDK is not served by any registry
// here): asks the store app (its stand-in, rustore.StoreApp) for update info, starts and completes
// the update flow there, and hands the states of the SDK's install-state store to its listeners.
package manager;

import android.content.Context;

import app.update.InstallStateStore;
import handles.TaskHandle;
import kotlin.Unit;
import listener.InstallStateListener;
import ru.rustore.sdk.appupdate.model.AppUpdateInfo;
import ru.rustore.sdk.appupdate.model.AppUpdateOptions;
import rustore.StoreApp;

public final class UpdateManager {
    private final Context context;
    private final InstallStateStore installStateStore;

    public UpdateManager(Context context, InstallStateStore installStateStore) {
        this.context = context;
        this.installStateStore = installStateStore;
    }

    public TaskHandle getAppUpdateInfo() {
        return new TaskHandle(emitter -> {
            ((reactive.Emitter) emitter).onSuccess(StoreApp.requestAppUpdateInfo(context, context.getPackageName()));
            return Unit.INSTANCE;
        });
    }

    /** Succeeds with the store flow's result code; the info is used up. */
    public TaskHandle startUpdateFlow(AppUpdateInfo appUpdateInfo, AppUpdateOptions appUpdateOptions) {
        appUpdateInfo.markUsed();
        return new TaskHandle(emitter -> {
            ((reactive.Emitter) emitter).onSuccess(StoreApp.startUpdateFlow(context.getPackageName()));
            return Unit.INSTANCE;
        });
    }

    public TaskHandle completeUpdate(AppUpdateOptions appUpdateOptions) {
        return new TaskHandle(emitter -> {
            StoreApp.completeUpdate(context.getPackageName());
            ((reactive.Emitter) emitter).onSuccess(Unit.INSTANCE);
            return Unit.INSTANCE;
        });
    }

    public void registerListener(InstallStateListener listener) {
        installStateStore.observers.add(listener);
    }

    public void unregisterListener(InstallStateListener listener) {
        installStateStore.observers.remove(listener);
    }
}
