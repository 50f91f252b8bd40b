/*
 * Each call builds a fresh empty JSONArray, so callers do not share one mutable array.
 */
package online.norvador.app.plugins;

import java.util.function.Supplier;

import org.json.JSONArray;

// Supplies a new empty JSONArray.
public final class JsonArraySupplier implements Supplier {
    @Override
    public final Object get() {
        return new JSONArray();
    }
}
