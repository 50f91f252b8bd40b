/*
 * Pairs an Emitter with an integer kind and holds data only, with no behavior.
 */
package app.update;

import reactive.Emitter;

public final class EmitterTask {
    public final int kind;
    public final Emitter emitter;

    public EmitterTask(Emitter emitter, int kind) {
        this.kind = kind;
        this.emitter = emitter;
    }
}
