/*
 * Checked exception that keeps its message in a public field as well as in the Throwable message.
 */
package online.norvador.app.plugins;

public final class PluginException extends Exception {
        public final String errorMessage;

        public PluginException(String message) {
      super(message);
      errorMessage = message;
    }

        public PluginException(String message, Exception cause) {
      super(message, cause);
      errorMessage = message;
    }
}
