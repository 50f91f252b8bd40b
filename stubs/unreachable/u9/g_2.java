// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package u9;

/** A reactive subscriber. */
public interface g_2 {
    void a(Object value);

    void c(s9.g_2 subscription);

    void onError(Throwable error);
}
