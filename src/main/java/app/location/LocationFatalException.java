/*
 * Location error without a cause, carrying a caller-set fatal flag in a public field.
 */
package app.location;

import errors.BaseException;

public final class LocationFatalException extends BaseException {
    public final boolean fatal;

    public LocationFatalException(String message, boolean fatal) {
        super(message, null);
        this.fatal = fatal;
    }
}
