// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package b3;

/** An HTTP request. */
public class h_2 {
    public com.getcapacitor.e_2 h() {
        return null;
    }
}
