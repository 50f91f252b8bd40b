package online.norvador.app.plugins;

import app.dispatch.TaskDispatcher;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Passes a result list on at most once and cancels the pending timeout task when it does.
 */
public final class OnceResultCallback {
    public final SmartLocationPlugin plugin;
    public final AtomicBoolean delivered;
    public final ResultsCallback resultSink;
    public TaskDispatcher timeoutTask;

    public OnceResultCallback(SmartLocationPlugin plugin, AtomicBoolean delivered, ResultsCallback resultSink) {
        this.plugin = plugin;
        this.delivered = delivered;
        this.resultSink = resultSink;
    }

    /**
     * compareAndSet lets only the first caller through, even when the timeout and a result race.
     * The timeout is removed before the results go out.
     */
    public void deliver(List list) {
        if (!delivered.compareAndSet(false, true)) return;
        SmartLocationPlugin.getMainHandler(plugin).removeCallbacks(timeoutTask);
        resultSink.onResults(list);
    }
}
