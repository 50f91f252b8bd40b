// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package d4;

/** A location receiver registration. */
public class n_2 {
    public n_2(int type, Object first, Object callback, Object second, Object third) {
    }
}
