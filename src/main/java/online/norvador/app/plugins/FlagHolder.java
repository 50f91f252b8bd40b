/*
 * Mutable holder for one boolean flag, false until set.
 */
package online.norvador.app.plugins;

public final class FlagHolder {
        public boolean enabled;
}
