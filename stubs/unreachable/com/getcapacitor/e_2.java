// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package com.getcapacitor;

/** An HTTP request builder. */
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

    public void i(String name, String value) {
    }

    public b3.h_2 g() {
        return null;
    }
}
