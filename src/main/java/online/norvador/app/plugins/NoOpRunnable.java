package online.norvador.app.plugins;

public final class NoOpRunnable implements Runnable {
    @Override
    public final void run() {
        // Nothing to do: the claim finished with it needs no teardown.
    }
}
