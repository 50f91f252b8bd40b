/*
 * Guards a single AudioBaseline with the object's monitor, so concurrent callers agree on which
 * value was stored.
 */
package online.norvador.app.plugins;

// Holds the audio baseline; only the first one set is kept.
public final class AudioBaselineHolder {
    public AudioBaseline baseline;

    public AudioBaselineHolder() {
    }

    /**
     * Once a baseline exists this returns false before checking value, so a late null does not
     * throw. Only the first non-null call stores it and returns true.
     */
    public final synchronized boolean trySetBaseline(AudioBaseline value) {
        if (this.baseline != null) {
            return false;
        }
        if (value == null) {
            throw new IllegalArgumentException("Audio baseline is required");
        }
        this.baseline = value;
        return true;
    }

    public final synchronized boolean hasBaseline() {
        return this.baseline != null;
    }
}
