// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package u;

/** A future's completer. */
public class i_2 {
    public void a(Object value) {
    }

    public void b(Throwable error) {
    }
}
