// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package app.dispatch;

/** The transport step run on the scheduler's executor. */
public class DeferredTask implements Runnable {
    public DeferredTask(g3.a_2 scheduler, b3.j transportContext, b3.i_2 event, int kind) {
    }

    @Override
    public void run() {
    }
}
