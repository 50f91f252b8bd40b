// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package io;

import java.io.Closeable;

/** Close helpers. */
public final class CloseUtils {
    public static void closeFinally(Closeable closeable, Throwable cause) {
    }
}
