// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package n9;

/** The metrics SDK's component holder. */
public class a_2 {
    public static a_2 o;
    public a_2 k;

    public Object a() {
        return null;
    }

    public Object a(Object argument) {
        return null;
    }
}
