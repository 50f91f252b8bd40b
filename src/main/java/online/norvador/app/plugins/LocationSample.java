/*
 * Mutable holder for a timestamp, an elapsed-nanos value and an accuracy.
 */
package online.norvador.app.plugins;

public final class LocationSample {
    public long timestamp;
    public long elapsedNanos;
    public float accuracy;
}
