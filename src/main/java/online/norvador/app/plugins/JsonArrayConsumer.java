/*
 * BiConsumer for JSONArray targets: mode 0 appends the value as a String, and any other mode
 * passes both arrays to HapticsPlugin.vibratePatternHelper.
 */
package online.norvador.app.plugins;

import java.util.function.BiConsumer;

import org.json.JSONArray;

public final class JsonArrayConsumer implements BiConsumer {
    public final int mode;

    public JsonArrayConsumer(int mode) {
        this.mode = mode;
    }

    @Override
    public final void accept(Object target, Object value) {
        JSONArray array = (JSONArray) target;
        if (mode == 0) {
            array.put((String) value);
        } else {
            HapticsPlugin.vibratePatternHelper(array, (JSONArray) value);
        }
    }
}
