// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package l8;

/** An interceptor chain. */
public class g_2 {
    public b3.h_2 e;

    public g8.u_2 b(b3.h_2 request) {
        return null;
    }
}
