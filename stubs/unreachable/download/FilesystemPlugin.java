// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package download;

/** The filesystem plugin a finished download reports to. */
public class FilesystemPlugin {
    public Object legacyImplementation;

    public android.content.Context getContext() {
        return null;
    }
}
