// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package b3;

/** The callback told how scheduling an event ended. */
public class t_2 {
    public void a(Exception error) {
    }
}
