package online.norvador.app.plugins;

/** A small (value, flag) pair. */
public final class IntBoolPair {
    /**
     * Immutable; both fields are final and set only in the constructor.
     */
    public final int value;
    public final boolean flag;

    public IntBoolPair(int value, boolean flag) {
        this.value = value;
        this.flag = flag;
    }
}
