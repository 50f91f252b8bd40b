package online.norvador.app.plugins;

/**
 * The start token ActiveCallRegistry hands back: the key of the registered protection, or null
 * when nothing was registered.
 */
public final class ExactMatchFilter {
    public final String target;

    public ExactMatchFilter(String target) {
        this.target = target;
    }
}
