// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package k2;

/** Work start completion holding the processor. */
public class c_2 {
    public Object c;
}
