package online.norvador.app.plugins;

/**
 * Pairs a name with a timestamp.
 */
public final class NamedTimestamp {
    public final String name;
    public final long time;

    /**
     * The constructor takes the time before the name, the reverse of the field order.
     */
    public NamedTimestamp(long time, String name) {
        this.name = name;
        this.time = time;
    }
}
