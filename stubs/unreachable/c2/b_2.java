// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package c2;

/** Told when work has executed. */
public interface b_2 {
    void d(k2.j id, boolean reschedule);
}
