/*
 * Immutable holder of a validity flag, a millisecond timestamp and an item list kept by reference.
 */
package online.norvador.app.plugins;

import java.util.ArrayList;

public final class Snapshot {
    public final boolean valid;
    public final long timestampMillis;
    public final ArrayList items;

    public Snapshot(boolean valid, long timestampMillis, ArrayList items) {
        this.valid = valid;
        this.timestampMillis = timestampMillis;
        this.items = items;
    }
}
