// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package androidx.lifecycle;

/** Live data with a pending value. */
public class b0_2 {
    public static final Object k_2 = new Object();
    public final Object a = new Object();
    public volatile Object f;

    public static void a(String methodName) {
    }

    public void i(Object value) {
    }
}
