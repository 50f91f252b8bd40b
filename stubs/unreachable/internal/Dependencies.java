// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package internal;

/** The metrics SDK's dependencies. */
public class Dependencies {
    public Object store;
    public java.util.concurrent.atomic.AtomicReference repositoryProvider;
    public Object settings;
}
