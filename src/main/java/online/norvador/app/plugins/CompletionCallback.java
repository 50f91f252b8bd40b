/*
 * Single-method callback taking one long timestamp; CallbackHolder stores one.
 */
package online.norvador.app.plugins;

public interface CompletionCallback {
    void onComplete(long timestamp);
}
