package app.lifecycle;

import androidx.lifecycle.t_2;

import state.StateSnapshot;

/**
 * Adds read access to a StateSnapshot on top of t_2.
 */
public interface LifecycleStateHolder extends t_2 {
    StateSnapshot getState();
}
