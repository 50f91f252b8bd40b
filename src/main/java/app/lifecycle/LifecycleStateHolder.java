package app.lifecycle;

import androidx.lifecycle.LifecycleOwner;

import state.StateSnapshot;

/**
 * Adds read access to a StateSnapshot on top of LifecycleOwner.
 */
public interface LifecycleStateHolder extends LifecycleOwner {
    StateSnapshot getState();
}
