package online.norvador.app.plugins;

public final class ServiceTagReader implements Runnable {
    @Override
    public final void run() {
        // Only reads the service's static log tag. The value is not used.
        String logTag = NorvaDorFirebaseMessagingService.logTag;
    }
}
