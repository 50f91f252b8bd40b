// Stand-in for the RuStore app-update SDK's AppUpdateException (the SDK is not served by any
// registry here): the error a failed update call ends with.
package exceptions;

public class AppUpdateException extends RuntimeException {
    public AppUpdateException(String message) {
        super(message);
    }
}
