package online.norvador.app.plugins;

/**
 * One entry of a quarantine batch response: the server id, the echoed call id, its index in the
 * batch, its status ("quarantined" or "rejected") and the reason of a rejection.
 */
public final class QuarantineEntry {
    public String id;
    public String callId;
    public int index;
    public String status;
    public String reason;
}
