// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package androidx.lifecycle;

/** Live data that merges sources. */
public class d0_2 {
    public p.f_2 l;
    public p.f_2 b = new p.f_2();
    public int c;
}
