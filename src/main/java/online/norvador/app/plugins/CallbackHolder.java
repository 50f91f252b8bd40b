/*
 * Pairs a completion callback with a marker and a mutable pending flag; TrackingPayloadTask kind 1
 * carries it.
 */
package online.norvador.app.plugins;

public final class CallbackHolder {
    public boolean pending;
    public final CompletionCallback callback;
    public final CallbackMarker marker;

    public CallbackHolder(CompletionCallback callback, CallbackMarker marker) {
        this.callback = callback;
        this.marker = marker;
    }
}
