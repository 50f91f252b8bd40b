// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package ee.talteza.capacitor_updater;

import android.app.Activity;

import java.io.File;

/** The checksum and signature helpers DownloadTask calls. */
public final class ChecksumUtils {
    public static void decryptFile(File file, String publicKey, String signature) {
    }

    public static String decryptChecksum(String checksum, String publicKey) {
        return null;
    }

    public static String calcChecksum(File file) {
        return null;
    }

    public static void logChecksum(String label, String checksum) {
    }

    public static void onDownloadFinished(Activity activity, String versionName, String version) {
    }
}
