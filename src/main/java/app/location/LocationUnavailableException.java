/*
 * Exception for unavailable location; message and cause pass unchanged to BaseException.
 */
package app.location;

import errors.BaseException;

public final class LocationUnavailableException extends BaseException {
    public LocationUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
