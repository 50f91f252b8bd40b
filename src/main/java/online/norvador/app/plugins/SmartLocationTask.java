package online.norvador.app.plugins;

/**
 * Captures its arguments and runs SmartLocationPlugin.runLocationTask on whatever thread executes
 * it. The arrays are kept by reference, not copied, so later changes to them are seen.
 */
public final class SmartLocationTask implements Runnable {
    public final SmartLocationPlugin plugin;
    public final long timestamp;
    public final int[] ids;
    public final LocationEvent[] firstGroup;
    public final LocationEvent[] secondGroup;
    public final ResultListener callback;

    public SmartLocationTask(SmartLocationPlugin plugin, long timestamp, int[] ids,
                      LocationEvent[] firstGroup, LocationEvent[] secondGroup,
                      ResultListener callback) {
        this.plugin = plugin;
        this.timestamp = timestamp;
        this.ids = ids;
        this.firstGroup = firstGroup;
        this.secondGroup = secondGroup;
        this.callback = callback;
    }

    @Override
    public void run() {
        SmartLocationPlugin.runLocationTask(plugin, timestamp, ids, firstGroup, secondGroup, callback);
    }
}
