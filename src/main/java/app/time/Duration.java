/*
 * Holds shared duration constants: ZERO as an int, and the long INFINITE and NEG_INFINITE, all set
 * in the static initializer.
 */
package app.time;

public abstract class Duration implements Comparable {
    public static final int ZERO;
    public static final long INFINITE;
    public static final long NEG_INFINITE;

    static {
        ZERO = 0;
        // Read only to initialize DurationSupport first
        int supportValue = DurationSupport.value;
        INFINITE = Long.MAX_VALUE;
        NEG_INFINITE = -9223372036854775805L;
    }
}
