/*
 * Callback taking one LocationEvent result per onResult call.
 */
package online.norvador.app.plugins;

public interface ResultListener {
        void onResult(LocationEvent result);
}
