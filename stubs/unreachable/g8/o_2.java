// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package g8;

/** An HTTP interceptor. */
public interface o_2 {
    u_2 a(l8.g_2 chain);
}
