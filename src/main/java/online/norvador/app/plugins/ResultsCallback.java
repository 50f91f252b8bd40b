/*
 * Single-method callback that takes a raw, untyped List of results.
 */
package online.norvador.app.plugins;

import java.util.List;

public interface ResultsCallback {
    void onResults(List results);
}
