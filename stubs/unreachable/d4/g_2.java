// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package d4;

/** A listener target. */
public class g_2 {
    public g_2(location.LocationClient client, k4.j source) {
    }
}
