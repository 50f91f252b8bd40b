// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package view;

/** The attach step run on the attach task's executor. */
public class HostViewTask implements Runnable {
    public HostViewTask(HostView hostView, ui.AttachTask attachTask) {
    }

    @Override
    public void run() {
    }
}
