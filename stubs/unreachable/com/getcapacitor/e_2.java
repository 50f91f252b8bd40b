// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package com.getcapacitor;

/** The fields TaskDispatcher's mapping observer is given. */
public class e_2 {
    public Object b;
    public Object c;
    public Object d;
    public Object e;
    public Object f;

    public e_2() {
    }

    public e_2(int kind) {
    }
}
