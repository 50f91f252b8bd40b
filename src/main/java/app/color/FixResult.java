package app.color;

import online.norvador.app.plugins.LocationState;

/**
 * Outcome of CallHelper.evaluateFix: the state to keep, the status (1 accepts, any other names
 * the check that rejected), the accepted source label or null, and the kind it was made with.
 */
public final class FixResult {
    public final LocationState state;
    public final int status;
    public final String source;
    public final int kind;

    public FixResult(LocationState state, int status, String source, int kind) {
        this.state = state;
        this.status = status;
        this.source = source;
        this.kind = kind;
    }
}
