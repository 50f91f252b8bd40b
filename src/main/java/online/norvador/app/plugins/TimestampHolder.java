/*
 * Immutable wrapper around a single long timestamp value.
 */
package online.norvador.app.plugins;

public final class TimestampHolder {
    public final long timestamp;

    public TimestampHolder(long timestamp) {
        this.timestamp = timestamp;
    }
}
