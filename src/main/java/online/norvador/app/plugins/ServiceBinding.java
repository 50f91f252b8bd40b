package online.norvador.app.plugins;

import app.dispatch.CallStartCompletion;
import app.dispatch.QuickReplyResponder;

/**
 * key, label and listener are fixed at construction; timeout is mutable and stays null until
 * assigned.
 */
public final class ServiceBinding {
    public final String key;
    public final String label;
    public final CallStartCompletion listener;
    public QuickReplyResponder timeout;
    // The same values under the names CallKitPlugin reads: the call, its type and the completion.
    public final String callId;
    public final String callType;
    public final CallStartCompletion completion;

    public ServiceBinding(String key, String label, CallStartCompletion listener) {
        this.key = key;
        this.label = label;
        this.listener = listener;
        this.callId = key;
        this.callType = label;
        this.completion = listener;
    }
}
