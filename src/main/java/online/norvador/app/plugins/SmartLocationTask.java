/*
 * Captures a plugin, a timestamp, a sequence array, two fix arrays and a listener so
 * SmartLocationPlugin.runLocationTask can run later as a Runnable with exactly these arguments.
 */
package online.norvador.app.plugins;

public final class SmartLocationTask implements Runnable {
    public final SmartLocationPlugin plugin;
    public final long timestamp;
    /**
     * The arrays are stored by reference, so writes made through them by runLocationTask are seen
     * by every other holder of the same arrays.
     */
    public final int[] sequence;
    public final LocationEvent[] primaryFix;
    public final LocationEvent[] fallbackFix;
    public final ResultListener callback;

    public SmartLocationTask(SmartLocationPlugin plugin, long timestamp, int[] sequence,
                      LocationEvent[] primaryFix, LocationEvent[] fallbackFix,
                      ResultListener callback) {
        this.plugin = plugin;
        this.timestamp = timestamp;
        this.sequence = sequence;
        this.primaryFix = primaryFix;
        this.fallbackFix = fallbackFix;
        this.callback = callback;
    }

    @Override
    public void run() {
        SmartLocationPlugin.runLocationTask(plugin, timestamp, sequence, primaryFix, fallbackFix, callback);
    }
}
