// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package androidx.lifecycle;

/** A lifecycle owner. */
public interface t_2 {
    Lifecycle g();

    /** The owner's lifecycle. */
    class Lifecycle {
        public Object g;

        public void a(Object observer) {
        }
    }
}
