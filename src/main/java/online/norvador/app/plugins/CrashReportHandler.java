/*
 * Saves an uncaught exception as a JSON crash report in private preferences, then passes the
 * exception on. uncaughtException runs the save under the handler's monitor, and its finally block
 * hands the exception to the previous handler or, when none was given, kills the process.
 * saveCrashReport keeps at most four earlier reports from the "records" key plus the new one, then
 * drops the oldest until the JSON text fits in 24,000 characters.
 */
package online.norvador.app.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CrashReportHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Set only while a save runs, so a re-entrant call on the same thread skips saving but still
     * reaches the finally block.
     */
    public boolean handling = false;
    public final Context context;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReportHandler(Context context, Thread.UncaughtExceptionHandler fallback) {
        this.context = context;
        this.defaultHandler = fallback;
    }

    public final void saveCrashReport(Thread thread, Throwable error) {
        SharedPreferences preferences =
                context.getSharedPreferences("norvador_crash_reports", Context.MODE_PRIVATE);
        String id = UUID.randomUUID().toString();
        long timestamp = System.currentTimeMillis();
        String threadName = thread == null ? null : thread.getName();
        JSONObject report = new JSONObject();
        try {
            report.put("id", id == null ? "" : id);
            report.put("occurredAt", timestamp);
            report.put("thread", threadName == null ? "unknown" : CallHelper.truncate(120, threadName));
            report.put("message", CallHelper.describeCrash(error));
            report.put("stack", CallHelper.formatStackTrace(error));
            report.put("appVersion", CallHelper.truncate(40, "1.3.367"));
            report.put("versionCode", 1030367L);
        } catch (JSONException ignored) {
            // Only scalar values are stored here.
        }

        // Keep the four newest stored reports plus the new one.
        JSONArray records = CallHelper.parseIdentifiedEntries(preferences.getString("records", ""));
        JSONArray retained = new JSONArray();
        // With 7 stored reports, max(0, 3) = 3 keeps indices 3 to 6; with 3 stored, max(0, -1) = 0
        // keeps all three. The list therefore holds at most five entries once the new report is
        // added.
        int firstRetained = Math.max(0, records.length() - 4);
        for (int index = firstRetained; index < records.length(); index++) {
            retained.put(records.opt(index));
        }
        retained.put(report);

        // Drop the oldest reports until the serialized list fits.
        String serialized = retained.toString();
        // Each pass rebuilds the array without index 0, the oldest entry; the length > 1 test
        // keeps the new report even when it alone is over the limit.
        while (serialized.length() > 24_000 && retained.length() > 1) {
            JSONArray trimmed = new JSONArray();
            for (int index = 1; index < retained.length(); index++) {
                trimmed.put(retained.opt(index));
            }
            retained = trimmed;
            serialized = retained.toString();
        }

        // commit writes synchronously, so the record is stored before control goes on to the
        // previous handler or the process kill.
        preferences.edit().putString("records", serialized).commit();
        Log.e(
                "NorvaDorCrash",
                "Приложение упало: " + CallHelper.describeCrash(error)
        );
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable error) {
        try {
            synchronized (this) {
                if (!handling) {
                    handling = true;
                    try {
                        saveCrashReport(thread, error);
                    } finally {
                        handling = false;
                    }
                }
            }
        } catch (Throwable reportError) {
            Log.e("NorvaDorCrash", "Не удалось сохранить запись о падении", reportError);
        } finally {
            // Runs whether saving succeeded, failed or was skipped.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, error);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        }
    }
}
