// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package util;

/** Unbinds a service connection. */
public final class ServiceUtils {
    public static void unbind(android.content.Context context, android.content.ServiceConnection connection) {
    }
}
