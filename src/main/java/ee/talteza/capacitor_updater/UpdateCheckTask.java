/*
 * A timer task that checks the plugin's update URL for a new update, passing a callback tied to
 * this task, and logs any exception instead of throwing it.
 */
package ee.talteza.capacitor_updater;

import java.util.TimerTask;

public final class UpdateCheckTask extends TimerTask {

    public final CapacitorUpdaterPlugin plugin;

    public UpdateCheckTask(CapacitorUpdaterPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        try {
            plugin.implementation.checkForUpdate(CapacitorUpdaterPlugin.getUpdateUrl(plugin), null, new UpdateCheckCallback(this));
        } catch (Exception e) {
            logging.FailureLog.error(e, new StringBuilder("Failed to check for update "), CapacitorUpdaterPlugin.getLogger(plugin));
        }
    }
}
