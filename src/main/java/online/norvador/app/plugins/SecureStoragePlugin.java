/*
 * Stores string values under string keys in one app-private SharedPreferences file and offers get,
 * set, remove, clear, key listing and compare-then-remove to the JavaScript side. The preferences
 * handle is opened in load(), so every method depends on load() having run first. Each write
 * commits synchronously inside a block synchronized on CallHelper.stateLock, and it rejects the
 * call when commit() returns false or throws. Reads take no lock. removeIfExact reads and removes
 * under that same lock, so no other write holding it can land between the two steps.
 */
package online.norvador.app.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

import java.util.Set;

@CapacitorPlugin(name = "SecureStorage")
public class SecureStoragePlugin extends Plugin {

    private static final String TAG = "SecureStorage";
    private static final String PREFS_NAME = "secure_storage";
    /**
     * Opened once in load() and null until then.
     */
    private SharedPreferences prefs;

    @Override
    public void load() {
        prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Log.i(TAG, "✅ SecureStoragePlugin loaded");
    }

    /**
     * An absent key is not an error and resolves {value: null}. Only a missing key argument
     * rejects.
     */
    @PluginMethod
    public void get(PluginCall call) {
        String key = call.getString("key", null);
        if (key == null) {
            call.reject("Key is required");
            return;
        }

        String value = prefs.getString(key, null);
        JSObject result = new JSObject();
        result.put("value", value);
        call.resolve(result);
    }

    @PluginMethod
    public void set(PluginCall call) {
        String key = call.getString("key", null);
        String value = call.getString("value", null);

        if (key == null || value == null) {
            call.reject("Key and value are required");
            return;
        }

        final boolean saved;
        synchronized (CallHelper.stateLock) {
            try {
                // commit() writes before returning and reports failure as false rather than
                // throwing, which is why the result is checked below instead of assuming success.
                saved = prefs.edit().putString(key, value).commit();
            } catch (RuntimeException error) {
                call.reject("Secure storage write could not be committed");
                return;
            }
        }
        if (!saved) {
            call.reject("Secure storage write could not be committed");
            return;
        }
        call.resolve(createResult(true));
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String key = call.getString("key", null);
        if (key == null) {
            call.reject("Key is required");
            return;
        }
        final boolean removed;
        synchronized (CallHelper.stateLock) {
            try {
                removed = prefs.edit().remove(key).commit();
            } catch (RuntimeException error) {
                call.reject("Secure storage removal could not be committed");
                return;
            }
        }
        if (!removed) {
            call.reject("Secure storage removal could not be committed");
            return;
        }
        call.resolve(createResult(true));
    }

    /**
     * Removes every entry in this preferences file, not only entries written through set.
     */
    @PluginMethod
    public void clear(PluginCall call) {
        final boolean cleared;
        synchronized (CallHelper.stateLock) {
            try {
                cleared = prefs.edit().clear().commit();
            } catch (RuntimeException error) {
                call.reject("Secure storage clear could not be committed");
                return;
            }
        }
        if (!cleared) {
            call.reject("Secure storage clear could not be committed");
            return;
        }
        call.resolve(createResult(true));
    }

    /**
     * Returns every key present in the file as a JSON array, without values. An empty store gives
     * {keys: []}.
     */
    @PluginMethod
    public void keys(PluginCall call) {
        JSObject result = new JSObject();
        JSONArray keysArray = new JSArray();
        Set<String> keys = prefs.getAll().keySet();
        for (String key : keys) {
            keysArray.put(key);
        }
        result.put("keys", keysArray);
        call.resolve(result);
    }

    /**
     * Deletes the key only when its stored value equals expectedValue exactly. A mismatch or an
     * absent key resolves {success: true, deleted: false} rather than rejecting, because a stored
     * null never equals a non-null expected value. Example: with "abc" stored, expected "abc"
     * removes it and returns deleted true, while expected "ab" leaves it and returns deleted
     * false.
     */
    @PluginMethod
    public void removeIfExact(PluginCall call) {
        String key = call.getString("key", null);
        String expectedValue = call.getString("expectedValue", null);
        if (key == null || expectedValue == null) {
            call.reject("Key and expectedValue are required");
            return;
        }
        final boolean changed;
        // The comparison and the removal happen under the same lock.
        synchronized (CallHelper.stateLock) {
            String currentValue = prefs.getString(key, null);
            if (!exactValueMatches(expectedValue, currentValue)) {
                JSObject result = createResult(true);
                result.put("deleted", false);
                call.resolve(result);
                return;
            }
            try {
                changed = prefs.edit().remove(key).commit();
            } catch (RuntimeException error) {
                call.reject("Secure storage exact removal could not be committed");
                return;
            }
        }
        if (!changed) {
            call.reject("Secure storage exact removal could not be committed");
            return;
        }
        JSObject result = createResult(true);
        result.put("deleted", true);
        call.resolve(result);
    }

    /**
     * Builds the {success: ...} object that set, remove, clear and removeIfExact resolve with;
     * removeIfExact adds a deleted flag to it.
     */
    private JSObject createResult(boolean success) {
        JSObject result = new JSObject();
        result.put("success", success);
        return result;
    }

    /**
     * Static, so it needs no preferences or instance. The comparison is case-sensitive
     * String.equals with no trimming, and a null current value never matches.
     */
    public static boolean exactValueMatches(String expectedValue, String currentValue) {
        // A null expected value never matches; an empty value only matches an empty value.
        return expectedValue != null && expectedValue.equals(currentValue);
    }
}
