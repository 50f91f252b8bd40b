// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package h8;

import java.util.concurrent.ThreadFactory;

/** A thread factory. */
public interface a_2 extends ThreadFactory {
}
