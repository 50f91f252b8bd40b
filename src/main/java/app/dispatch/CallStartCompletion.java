package app.dispatch;

import online.norvador.app.plugins.ResultInfo;

/**
 * Completion of one active-call protection start; ActiveCallRegistry calls it exactly once.
 */
public interface CallStartCompletion {
    void accept(ResultInfo result);
}
