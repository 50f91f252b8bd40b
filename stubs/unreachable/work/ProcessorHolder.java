// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package work;

/** Starts work through the processor it holds. */
public class ProcessorHolder {
    public Object processor;
}
