// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package model;

/** A failure to store a metrics event. */
public class MetricsStorageException extends RuntimeException {
    public MetricsStorageException(Throwable cause) {
    }

    public MetricsStorageException(String message, Throwable cause) {
    }
}
