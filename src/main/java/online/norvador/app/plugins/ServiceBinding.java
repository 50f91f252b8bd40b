package online.norvador.app.plugins;

import app.dispatch.CallStartCompletion;
import app.dispatch.QuickReplyResponder;

/**
 * key, label and listener are fixed at construction; handle is mutable and stays null until
 * assigned.
 */
public final class ServiceBinding {
    public final String key;
    public final String label;
    public final CallStartCompletion listener;
    public QuickReplyResponder handle;

    public ServiceBinding(String key, String label, CallStartCompletion listener) {
        this.key = key;
        this.label = label;
        this.listener = listener;
    }
}
