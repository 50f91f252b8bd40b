package online.norvador.app.plugins;

/**
 * Immutable pairing of a fix slot with a task; the slot array is kept by reference.
 */
public final class WorkBundle implements PluginMarker, Marker {
    public final LocationEvent[] fixSlot;
    public final SmartLocationTask task;

    public WorkBundle(LocationEvent[] fixSlot, SmartLocationTask task) {
        this.fixSlot = fixSlot;
        this.task = task;
    }
}
