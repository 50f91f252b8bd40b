package online.norvador.app.plugins;

/**
 * Immutable pairing of a listener array with a task; the array is kept by reference.
 */
public final class WorkBundle implements PluginMarker, Marker {
    public final LocationEvent[] listeners;
    public final SmartLocationTask task;

    public WorkBundle(LocationEvent[] listeners, SmartLocationTask task) {
        this.listeners = listeners;
        this.task = task;
    }
}
