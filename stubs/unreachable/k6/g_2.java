// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package k6;

/** An intent service that handles intents. */
public class g_2 {
    public void b(android.content.Intent intent) {
    }
}
