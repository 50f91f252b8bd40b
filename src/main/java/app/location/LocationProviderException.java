/*
 * Exception for provider errors that hands message and cause unchanged to BaseException.
 */
package app.location;

import errors.BaseException;

public final class LocationProviderException extends BaseException {
    public LocationProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
