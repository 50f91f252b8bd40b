// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package components;

/** A provider set once. */
public class LazyProvider {
    public static final Object EMPTY = new Object();
    public Object delegate;
    public com.google.firebase.inject.Deferred.DeferredHandler handler;
}
