/*
 * Timeout exception; message and cause pass unchanged to BaseException.
 */
package app.location;

import errors.BaseException;

public final class LocationTimeoutException extends BaseException {
    public LocationTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
