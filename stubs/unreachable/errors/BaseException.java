// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package errors;

/** The base of the location exceptions in app.location. */
public class BaseException extends Exception {
    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
