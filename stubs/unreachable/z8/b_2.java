// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package z8;

/** Casts a boundary object to an interface. */
public final class b_2 {
    public static Object e(Class type, Object target) {
        return null;
    }
}
