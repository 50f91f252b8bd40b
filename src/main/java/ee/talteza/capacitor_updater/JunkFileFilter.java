package ee.talteza.capacitor_updater;

import java.io.File;
import java.io.FilenameFilter;

public final class JunkFileFilter implements FilenameFilter {

    public final int filterMode;

    /**
     * Mode 0 rejects names starting with "__MACOSX" or ".". Any other mode accepts only ".tmp"
     * names and names starting with "update_" that end in ".dat".
     */
    public JunkFileFilter(int mode) {
        this.filterMode = mode;
    }

    @Override
    public final boolean accept(File dir, String name) {
        int mode = this.filterMode;
        boolean res = false;
        switch (mode) {
            case 0:
                if (!name.startsWith("__MACOSX") && !name.startsWith(".") && !name.startsWith(".DS_Store")) {
                    res = true;
                }
                return res;

            default:
                PluginLogger logger = DownloadService.logger;
                if (!name.endsWith(".tmp") && (!name.startsWith("update_") || !name.endsWith(".dat"))) {
                    res = false;
                } else {
                    res = true;
                }
                return res;
        }
    }
}
