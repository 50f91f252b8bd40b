package online.norvador.app.plugins;

/** A reply's result code and whether it went over the device route. */
public final class ReplyOutcome {
    /**
     * Immutable; both fields are final and set only in the constructor.
     */
    public final int code;
    public final boolean viaDevice;

    public ReplyOutcome(int code, boolean viaDevice) {
        this.code = code;
        this.viaDevice = viaDevice;
    }
}
