// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package ee.talteza.capacitor_updater;

import java.io.File;

/** The updater whose bundle files fill the download cache. */
public class t_2 {
    public d0_2 a_3;
    public android.app.Activity f;

    public static void g(File source, File target) throws java.io.IOException {
    }

    public File p(String bundleId) {
        return null;
    }

    public void f(File dir, java.util.ArrayList files) {
    }
}
