// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package compat;

/** Package info flags. */
public final class PackageFlags {
    public static android.content.pm.PackageManager.PackageInfoFlags packageInfoFlags() {
        return null;
    }
}
