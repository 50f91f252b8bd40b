// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package ui;

/** Attach work handed to an executor. */
public class AttachTask {
    public java.util.concurrent.Executor executor;
}
