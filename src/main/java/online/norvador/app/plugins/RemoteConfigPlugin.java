/*
 * Fetches a JSON configuration over HTTP on a background thread, keeps it in memory, stores it in
 * SharedPreferences and serves it to the JavaScript side through Capacitor plugin methods. load()
 * must run first: it opens the preferences and seeds the in-memory object from the stored JSON or
 * from built-in defaults. Each config that is fetched, loaded from storage or built as defaults
 * passes through pinApiEndpoints, so its api.baseUrl and api.socketUrl come from ApiConfig. A
 * successful fetch replaces the cached object, saves it, resolves the call and emits
 * "configUpdated"; setValue edits the cached object in place and saves it.
 */
package online.norvador.app.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * RemoteConfigPlugin - Fetch and cache remote configuration
 */
@CapacitorPlugin(name = "RemoteConfig")
public class RemoteConfigPlugin extends Plugin {

    private static final String TAG = "RemoteConfig";
    private SharedPreferences prefs;
    /**
     * A single worker thread runs fetches one at a time in request order, so overlapping
     * fetchConfig calls do not interleave their network reads or cache writes.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Replaced by load() and by each successful fetch; the getters read whichever object is
     * current when they run.
     */
    private JSONObject cachedConfig = new JSONObject();

    private static final String CONFIG_URL = ApiConfig.buildUrl("/app/remote-config");
    private static final String PREFS_NAME = "remote_config";

    @PluginMethod
    public void fetchConfig(PluginCall call) {
        // Returns at once; the call is resolved later from the executor thread.
        executor.execute(() -> performFetch(call));
    }

    private void performFetch(PluginCall call) {
        try {
            Log.i(TAG, "Fetching config from " + CONFIG_URL);

            URL url = URI.create(CONFIG_URL).toURL();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Accept", "application/json");

            // This sends the request; any code other than 200, including other 2xx codes, takes
            // the failure branch.
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuilder response = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    // readLine drops line terminators, so lines are joined without newlines, which
                    // leaves the JSON meaning unchanged.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                }

                // Malformed JSON throws here and the catch below resolves with success false; the
                // cache is left untouched because the assignment comes later.
                JSONObject config = new JSONObject(response.toString());
                config = pinApiEndpoints(config);
                cachedConfig = config;

                // Save to SharedPreferences
                saveConfigToPrefs(config);

                Log.i(TAG, "✅ Config fetched successfully");

                JSObject ret = new JSObject();
                ret.put("success", true);
                ret.put("config", new JSObject(config.toString()));
                call.resolve(ret);

                // Listeners are told only after the caller's promise has been resolved, and they
                // get a separate copy of the config.
                notifyListeners("configUpdated", new JSObject(config.toString()));
            } else {
                Log.w(TAG, "Failed to fetch config: " + responseCode);

                JSObject ret = new JSObject();
                ret.put("success", false);
                ret.put("error", "HTTP " + responseCode);
                // Failures resolve instead of rejecting, so callers must check the success flag
                // rather than rely on a rejected promise.
                call.resolve(ret);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error fetching config", e);

            JSObject ret = new JSObject();
            ret.put("success", false);
            // getMessage can be null, in which case the error field is null.
            ret.put("error", e.getMessage());
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void getConfig(PluginCall call) {
        JSObject ret = new JSObject();

        try {
            ret.put("config", new JSObject(cachedConfig.toString()));
            // Before anything has been saved these fall back to 0 and "default"; after any save
            // the source reads "remote".
            ret.put("lastUpdate", prefs.getLong("last_update", 0));
            ret.put("source", prefs.getString("config_source", "default"));
        } catch (Exception e) {
            Log.e(TAG, "Error getting config", e);
        }

        call.resolve(ret);
    }

    @PluginMethod
    public void getSection(PluginCall call) {
        String section = call.getString("section");
        JSObject ret = new JSObject();

        try {
            // Returns null both when the key is missing and when its value is not a JSON object,
            // so either case reports found false.
            JSONObject sectionData = cachedConfig.optJSONObject(section);
            if (sectionData != null) {
                ret.put("section", section);
                ret.put("config", new JSObject(sectionData.toString()));
                ret.put("found", true);
            } else {
                ret.put("found", false);
            }
        } catch (Exception e) {
            ret.put("found", false);
        }

        call.resolve(ret);
    }

    @PluginMethod
    public void getValue(PluginCall call) {
        String key = call.getString("key");
        String defaultValue = call.getString("default", "");

        JSObject ret = new JSObject();

        try {
            // Only top-level keys are looked up. A non-string value is turned into text, so a
            // nested section comes back as its JSON string and a number such as 30000 comes back
            // as "30000".
            String value = cachedConfig.optString(key, defaultValue);
            ret.put("value", value);
            ret.put("key", key);
        } catch (Exception e) {
            ret.put("value", defaultValue);
        }

        call.resolve(ret);
    }

    @PluginMethod
    public void setValue(PluginCall call) {
        String key = call.getString("key");
        String value = call.getString("value");

        try {
            // The value is always stored as a string, so a number set here later reads back from
            // getSection as a string. A null key throws and the call is rejected.
            cachedConfig.put(key, value);
            // Saving also stamps last_update and marks the source as "remote", even though the
            // change was made locally.
            saveConfigToPrefs(cachedConfig);

            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to set value", e);
        }
    }

    @Override
    public void load() {
        // Other methods use prefs, so they depend on this running before any plugin call.
        prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Load cached config
        loadCachedConfig();

        Log.i(TAG, "✅ RemoteConfigPlugin loaded");
    }

    private void loadCachedConfig() {
        try {
            String cachedJson = prefs.getString("config_json", null);

            if (cachedJson != null) {
                // Stored JSON that fails to parse falls to the catch and the defaults are used;
                // the stored copy stays as it is until the next save.
                cachedConfig = new JSONObject(cachedJson);
                cachedConfig = pinApiEndpoints(cachedConfig);
                Log.i(TAG, "Loaded cached config");
            } else {
                // Initialize with defaults
                cachedConfig = getDefaultConfig();
                Log.i(TAG, "Using default config");
            }
        } catch (Exception e) {
            cachedConfig = getDefaultConfig();
        }
    }

    /**
     * Builds five sections plus the pinned "api" section. If building fails, the result holds only
     * "api".
     */
    private JSONObject getDefaultConfig() {
        try {
            JSONObject config = new JSONObject();

            // Call settings
            JSONObject calls = new JSONObject();
            calls.put("ringtoneDuration", 30000);
            calls.put("vibrationPattern", "500,500,500,500");
            calls.put("autoDeclineTimeout", 60000);
            calls.put("showFullScreenIntent", true);
            calls.put("useConnectionService", true);
            config.put("calls", calls);

            // Location settings
            JSONObject location = new JSONObject();
            location.put("foregroundInterval", 10000);
            location.put("backgroundInterval", 30000);
            location.put("distanceFilter", 10);
            location.put("accuracy", "high");
            location.put("showNotification", true);
            config.put("location", location);

            // Notification settings
            JSONObject notifications = new JSONObject();
            notifications.put("channelId", "roadhelp_channel");
            notifications.put("soundEnabled", true);
            notifications.put("vibrationEnabled", true);
            notifications.put("ledEnabled", true);
            notifications.put("ledColor", "#2563EB");
            config.put("notifications", notifications);

            // Feature flags
            JSONObject features = new JSONObject();
            features.put("voiceCalls", true);
            features.put("videoCalls", true);
            features.put("backgroundLocation", true);
            features.put("sosButton", true);
            features.put("mapEvents", true);
            features.put("premiumFeatures", true);
            config.put("features", features);

            // App UI
            JSONObject ui = new JSONObject();
            ui.put("animationsEnabled", true);
            ui.put("hapticFeedback", true);
            ui.put("darkModeAuto", true);
            config.put("ui", ui);

            return pinApiEndpoints(config);

        } catch (Exception e) {
            Log.e(TAG, "Failed to create default config", e);
            return pinApiEndpoints(new JSONObject());
        }
    }

    /**
     * Mutates and returns the same object. Other keys already in "api" are kept and only the two
     * URL fields are overwritten.
     */
    private JSONObject pinApiEndpoints(JSONObject config) {
        try {
            JSONObject api = config.optJSONObject("api");
            if (api == null) {
                api = new JSONObject();
            }
            api.put("baseUrl", ApiConfig.API_BASE_URL);
            api.put("socketUrl", ApiConfig.getWebSocketBase());
            config.put("api", api);
            return config;
        } catch (Exception e) {
            // In performFetch and loadCachedConfig this is caught by their general handlers. The
            // call in getDefaultConfig's own catch block has no handler, so an exception there
            // propagates out of load().
            throw new IllegalStateException("Failed to pin build-variant API endpoints", e);
        }
    }

    /**
     * apply() writes asynchronously. All three keys are written in one edit, so the stored JSON,
     * timestamp and source change together.
     */
    private void saveConfigToPrefs(JSONObject config) {
        prefs.edit()
            .putString("config_json", config.toString())
            .putLong("last_update", System.currentTimeMillis())
            .putString("config_source", "remote")
            .apply();
    }
}
