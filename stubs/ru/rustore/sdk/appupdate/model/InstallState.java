// Stand-in for the RuStore app-update SDK's InstallState (the SDK is not served by any registry
// here): one download/install state the store app broadcasts, read from the broadcast's extras.
package ru.rustore.sdk.appupdate.model;

import android.os.Bundle;

import java.util.Objects;

/**
 * Holds one download or install state as five values, compares them field by field, and writes
 * them into a Bundle of extras. The companion reads them back, giving null for extras without
 * "installStatus" and zeros for an empty state.
 */
public final class InstallState {
    public static final Companion Companion = new Companion();

    private final int installStatus;
    private final String packageName;
    private final long bytesDownloaded;
    private final long totalBytesToDownload;
    private final int installErrorCode;

    public InstallState(int installStatus, String packageName, long bytesDownloaded, long totalBytesToDownload, int installErrorCode) {
        this.installStatus = installStatus;
        this.packageName = packageName;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
        this.installErrorCode = installErrorCode;
    }

    /** Status 1 is "downloaded". */
    public int getInstallStatus() {
        return installStatus;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    public long getTotalBytesToDownload() {
        return totalBytesToDownload;
    }

    public int getInstallErrorCode() {
        return installErrorCode;
    }

    /** The store app's broadcast extras for this state. */
    public Bundle toBundle() {
        Bundle extras = new Bundle();
        extras.putInt("installStatus", installStatus);
        extras.putString("packageName", packageName);
        extras.putLong("bytesDownloaded", bytesDownloaded);
        extras.putLong("totalBytesToDownload", totalBytesToDownload);
        extras.putInt("installErrorCode", installErrorCode);
        return extras;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof InstallState)) {
            return false;
        }
        InstallState state = (InstallState) other;
        return installStatus == state.installStatus && Objects.equals(packageName, state.packageName)
                && bytesDownloaded == state.bytesDownloaded && totalBytesToDownload == state.totalBytesToDownload
                && installErrorCode == state.installErrorCode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(installStatus, packageName, bytesDownloaded, totalBytesToDownload, installErrorCode);
    }

    public static final class Companion {
        /** Extras without an install status yield no state. */
        public InstallState of$sdk_public_appupdate_release(Bundle extras) {
            if (!extras.containsKey("installStatus")) {
                return null;
            }
            return new InstallState(extras.getInt("installStatus"), extras.getString("packageName", ""),
                    extras.getLong("bytesDownloaded"), extras.getLong("totalBytesToDownload"), extras.getInt("installErrorCode"));
        }

        public InstallState empty$sdk_public_appupdate_release() {
            return new InstallState(0, "", 0L, 0L, 0);
        }
    }
}
