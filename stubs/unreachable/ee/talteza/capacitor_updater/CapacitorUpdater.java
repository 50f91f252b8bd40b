// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package ee.talteza.capacitor_updater;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/** The updater state and operations DownloadTask uses. */
public class CapacitorUpdater {
    public PluginLogger logger;
    public Activity activity;
    public File documentsDir;
    public String publicKey;
    public boolean directUpdate;
    public ExecutorService backgroundExecutor;
    public Map downloadFutures;

    public static String randomString() {
        return null;
    }

    public void notifyDownload(String id, int percent) {
    }

    public void notifyListeners(String eventName, Map data) {
    }

    public void sendStats(String action) {
    }

    public void sendStatsForVersion(String action, String version) {
    }

    public void cleanupFile(File file) {
    }

    public boolean deleteVersion(String id) {
        return false;
    }

    public File unzip(File zip, String id, String destination) throws IOException {
        return null;
    }

    public void flattenAssets(File source, String destination) throws IOException {
    }

    public void saveBundleInfo(BundleInfo info, String id) {
    }

    public BundleInfo getBundleInfo(String id) {
        return null;
    }

    public void setNextBundle(String id) {
    }

    public void checkForUpdate(String updateUrl, String channel, UpdateCheckCallback callback) {
    }
}
