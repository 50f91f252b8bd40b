// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package com.getcapacitor;

/** An HTTP request builder. */
public class e_2 {
    public void i(String name, String value) {
    }

    public b3.h_2 g() {
        return null;
    }
}
