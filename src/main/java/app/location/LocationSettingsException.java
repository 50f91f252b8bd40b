/*
 * Exception for settings errors; message and cause go unchanged to BaseException.
 */
package app.location;

import errors.BaseException;

public final class LocationSettingsException extends BaseException {
    public LocationSettingsException(String message, Throwable cause) {
        super(message, cause);
    }
}
