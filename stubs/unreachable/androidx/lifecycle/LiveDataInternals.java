// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package androidx.lifecycle;

/** Live data with a pending value. */
public class LiveDataInternals {
    public static final Object NOT_SET = new Object();
    public final Object dataLock = new Object();
    public volatile Object pendingData;

    public static void assertMainThread(String methodName) {
    }

    public void setValue(Object value) {
    }
}
