// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package messaging;

/** Work whose result completes a task. */
public interface CallableJob {
    Object call() throws Exception;
}
