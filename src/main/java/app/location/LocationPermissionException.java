/*
 * Exception named for permission errors; message and cause pass unchanged to BaseException.
 */
package app.location;

import errors.BaseException;

public final class LocationPermissionException extends BaseException {
    public LocationPermissionException(String message, Throwable cause) {
        super(message, cause);
    }
}
