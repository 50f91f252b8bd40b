// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package ee.talteza.capacitor_updater;

import java.util.Date;
import java.util.Map;

/** The bundle record DownloadTask saves. */
public class BundleInfo {
    public BundleInfo(String id, String version, BundleStatus status, Date downloaded, String checksum) {
    }

    public String getId() {
        return null;
    }

    public Map<String, Object> toMap() {
        return null;
    }
}
