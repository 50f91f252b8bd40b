// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package binding;

/** Unbinds a service connection. */
public final class ServiceBindings {
    public static void unbind(android.content.Context context, android.content.ServiceConnection connection) {
    }
}
