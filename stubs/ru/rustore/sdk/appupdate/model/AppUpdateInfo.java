// Stand-in for the RuStore app-update SDK's AppUpdateInfo (the SDK is not served by any registry
// here): what the store app answers about an update of this package.
package ru.rustore.sdk.appupdate.model;

public final class AppUpdateInfo {
    private final int updateAvailability;
    private final int installStatus;
    private final String availableVersionName;
    private final long availableVersionCode;
    private final int updatePriority;
    private final long fileSize;
    private final String whatsNew;
    private boolean used;

    /** Availability 1 is "no update", 2 "update available". */
    public AppUpdateInfo(int updateAvailability, int installStatus, String availableVersionName, long availableVersionCode,
            int updatePriority, long fileSize, String whatsNew) {
        this.updateAvailability = updateAvailability;
        this.installStatus = installStatus;
        this.availableVersionName = availableVersionName;
        this.availableVersionCode = availableVersionCode;
        this.updatePriority = updatePriority;
        this.fileSize = fileSize;
        this.whatsNew = whatsNew;
    }

    public int getUpdateAvailability() {
        return updateAvailability;
    }

    public int getInstallStatus() {
        return installStatus;
    }

    public String getAvailableVersionName() {
        return availableVersionName;
    }

    public long getAvailableVersionCode() {
        return availableVersionCode;
    }

    public int getUpdatePriority() {
        return updatePriority;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getWhatsNew() {
        return whatsNew;
    }

    /** Every update type (0 flexible, 1 immediate, 2 silent) is allowed for an available update. */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return updateAvailability == 2 && appUpdateType >= 0 && appUpdateType <= 2;
    }

    /** An info object starts one update flow at most. */
    public synchronized boolean isUsed$sdk_public_appupdate_release() {
        return used;
    }

    public synchronized void markUsed() {
        used = true;
    }

    /** Named only by app.update.UpdateDependencies, which no job reaches. */
    public static final class Factory {
    }
}
