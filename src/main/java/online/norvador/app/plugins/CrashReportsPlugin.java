/*
 * Exposes the crash records held under one key of a private preferences store through two plugin
 * methods. getReports parses the stored text into a JSON array and copies each entry into the
 * response, while clearReports deletes the key. Both open the store by name through prefs on each
 * call, so neither keeps state between calls.
 */
package online.norvador.app.plugins;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

/**
 * Gives the page the crash reports CrashReportHandler stored before the app died; clearReports
 * removes them.
 */
@CapacitorPlugin(name = "CrashReports")
public class CrashReportsPlugin extends Plugin {

    private static final String PREFS_NAME = "norvador_crash_reports";
    private static final String KEY_RECORDS = "records";

    @PluginMethod
    public void getReports(PluginCall call) {
        // The same reader CrashReportHandler uses, so malformed entries are skipped the same way.
        JSONArray records = CallHelper.parseIdentifiedEntries(prefs().getString(KEY_RECORDS, ""));
        JSArray reports = new JSArray();
        for (int index = 0; index < records.length(); index++) {
            reports.put(records.opt(index));
        }
        JSObject result = new JSObject();
        result.put("reports", reports);
        call.resolve(result);
    }

    @PluginMethod
    public void clearReports(PluginCall call) {
        // commit() writes synchronously and returns false on failure, so the page is rejected and
        // never receives cleared: true while the records are still on disk.
        if (!prefs().edit().remove(KEY_RECORDS).commit()) {
            call.reject("Crash reports could not be cleared");
            return;
        }
        JSObject result = new JSObject();
        result.put("cleared", true);
        call.resolve(result);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
