// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package p3;

/** A service feature. */
public class c_2 {
    public String b;

    public long a() {
        return 0L;
    }
}
