// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package m1;

/** A database query with bind arguments. */
public class s_2 {
    public static s_2 e(int argCount, String sql) {
        return null;
    }

    public void j(int index, String value) {
    }
}
