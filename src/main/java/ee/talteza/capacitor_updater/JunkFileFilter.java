/*
 * Filters file names in one of two modes. Mode 0 drops names starting with __MACOSX or a dot, and
 * any other mode keeps only .tmp files and update_*.dat files.
 */
package ee.talteza.capacitor_updater;

import java.io.File;
import java.io.FilenameFilter;

public final class JunkFileFilter implements FilenameFilter {

    public final int filterMode;

    public JunkFileFilter(int mode) {
        this.filterMode = mode;
    }

    @Override
    public final boolean accept(File dir, String name) {
        boolean accepted = false;
        switch (this.filterMode) {
            case 0:
                if (!name.startsWith("__MACOSX") && !name.startsWith(".") && !name.startsWith(".DS_Store")) {
                    accepted = true;
                }
                return accepted;

            default:
                // For example, "a.tmp" and "update_1.dat" are accepted, while "update_1.zip" and
                // "data.dat" are rejected.
                if (!name.endsWith(".tmp") && (!name.startsWith("update_") || !name.endsWith(".dat"))) {
                    accepted = false;
                } else {
                    accepted = true;
                }
                return accepted;
        }
    }
}
