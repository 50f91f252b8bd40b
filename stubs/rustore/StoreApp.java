// Stand-in for the RuStore store app, a host program on the device that the app-update SDK talks
// to. It knows of no update ("no update available") unless a test's own call to setUpdate gives
// one, and it broadcasts the install states a test's own call to sendInstallState gives, as the
// store app does while it downloads an update.
package rustore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import java.util.HashMap;
import java.util.Map;

import exceptions.AppUpdateException;
import ru.rustore.sdk.appupdate.model.AppUpdateInfo;
import ru.rustore.sdk.appupdate.model.InstallState;

public final class StoreApp {
    private static final Map<String, AppUpdateInfo> UPDATES = new HashMap<>();
    private static final Map<String, Integer> INSTALL_STATUS = new HashMap<>();

    private StoreApp() {
    }

    /** Publishes an update of packageName in the store; availability still depends on the installed version. */
    public static synchronized void setUpdate(String packageName, long versionCode, String versionName, long fileSize, String whatsNew) {
        UPDATES.put(packageName, new AppUpdateInfo(2, 0, versionName, versionCode, 0, fileSize, whatsNew));
    }

    /** Forgets every update and install state. */
    public static synchronized void clear() {
        UPDATES.clear();
        INSTALL_STATUS.clear();
    }

    /** Broadcasts one download state to the app, as the store app does while it downloads. */
    public static void sendInstallState(Context context, String packageName, int installStatus, long bytesDownloaded,
            long totalBytesToDownload, int installErrorCode) {
        synchronized (StoreApp.class) {
            INSTALL_STATUS.put(packageName, installStatus);
        }
        InstallState state = new InstallState(installStatus, packageName, bytesDownloaded, totalBytesToDownload, installErrorCode);
        context.sendBroadcast(new Intent("rustore_app_downloading_state_" + packageName).putExtras(state.toBundle()));
    }

    public static synchronized AppUpdateInfo requestAppUpdateInfo(Context context, String packageName) {
        long installedVersionCode;
        try {
            installedVersionCode = PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException notInstalled) {
            throw new AppUpdateException(packageName + " is not installed");
        }
        AppUpdateInfo update = UPDATES.get(packageName);
        Integer installStatus = INSTALL_STATUS.get(packageName);
        int status = installStatus == null ? 0 : installStatus;
        if (update == null || update.getAvailableVersionCode() <= installedVersionCode) {
            return new AppUpdateInfo(1, status, "", 0L, 0, 0L, "");
        }
        return new AppUpdateInfo(2, status, update.getAvailableVersionName(), update.getAvailableVersionCode(),
                update.getUpdatePriority(), update.getFileSize(), update.getWhatsNew());
    }

    /** The user accepts the store's update screen for every update type. */
    public static synchronized int startUpdateFlow(String packageName) {
        if (!UPDATES.containsKey(packageName)) {
            throw new AppUpdateException("update not available");
        }
        return Activity.RESULT_OK;
    }

    /** Installs a downloaded update; the store then has no update of packageName left. */
    public static synchronized void completeUpdate(String packageName) {
        Integer installStatus = INSTALL_STATUS.get(packageName);
        if (installStatus == null || installStatus != 1) {
            throw new AppUpdateException("update is not downloaded");
        }
        UPDATES.remove(packageName);
        INSTALL_STATUS.remove(packageName);
    }
}
