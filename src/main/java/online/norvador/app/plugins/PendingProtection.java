package online.norvador.app.plugins;

import app.dispatch.CallStartCompletion;
import app.dispatch.QuickReplyResponder;

/**
 * callId, callType and completion are fixed at construction; timeout is mutable and stays null
 * until assigned.
 */
public final class PendingProtection {
    public final String callId;
    public final String callType;
    public final CallStartCompletion completion;
    public QuickReplyResponder timeout;

    public PendingProtection(String callId, String callType, CallStartCompletion completion) {
        this.callId = callId;
        this.callType = callType;
        this.completion = completion;
    }
}
