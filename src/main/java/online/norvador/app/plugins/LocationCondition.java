package online.norvador.app.plugins;

// Boolean condition evaluated on demand.
public interface LocationCondition {
    /**
     * Evaluated anew on each call, and nothing is cached here.
     */
    boolean evaluate();
}
