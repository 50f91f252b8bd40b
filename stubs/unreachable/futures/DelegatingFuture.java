// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package futures;

/** A future whose result is read through the future it delegates to. */
public class DelegatingFuture {
    public java.util.concurrent.Future delegate;
}
