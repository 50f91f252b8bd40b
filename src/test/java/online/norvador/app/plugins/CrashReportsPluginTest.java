/*
 * Checks that a crash on any thread ends up as a report the page can read through
 * CrashReportsPlugin. setUp swaps in a recording default handler and then runs the application's
 * onCreate. The app installs its own handler in front of that one, so each crash is both stored
 * and passed on. Reports persist until a later host activity asks for them, and only the five
 * newest are kept, oldest first.
 */
package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import online.norvador.app.NorvaDorApplication;
import online.norvador.app.testing.PageBridge;
import online.norvador.app.testing.PluginHostActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CrashReportsPluginTest {
    /**
     * The handler that was in place before the test, restored in tearDown so later tests get it
     * back.
     */
    private Thread.UncaughtExceptionHandler previous;
    /**
     * Collects the errors that the app's handler passes on to the next handler.
     */
    private final List<Throwable> chained = new ArrayList<>();

    @Before
    public void setUp() {
        PageBridge.installWebViewPackage();
        PluginHostActivity.plugins = List.of(CrashReportsPlugin.class);
        // The app installs its handler in front of the platform's; a recording one stands in for
        // the platform's here, so a crash does not end the test JVM.
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> chained.add(error));
        ((NorvaDorApplication) RuntimeEnvironment.getApplication()).onCreate();
    }

    @After
    public void tearDown() {
        // Restores the handler that was in place before the test.
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    /**
     * Throws on a new thread named after the message, so the report's thread field can be checked.
     * join waits until the handlers have finished before the test asserts.
     */
    private static void crash(String message) throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "worker-" + message);
        thread.start();
        thread.join();
    }

    @Test
    public void anUncaughtExceptionReachesThePageAsAReport() throws Exception {
        crash("boom");
        // Exactly one error was passed on, so the app's handler records each crash and then chains
        // to the next handler.
        assertEquals(1, chained.size());
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            // The crash happened before this activity existed, so the report was stored outside
            // the activity.
            JSONArray reports = data(page, "getReports").getJSONArray("reports");
            assertEquals(1, reports.length());
            JSONObject report = reports.getJSONObject(0);
            assertEquals("java.lang.IllegalStateException: boom", report.getString("message"));
            assertEquals("worker-boom", report.getString("thread"));
            // The stack includes this test class because the exception is thrown from the lambda
            // in crash.
            assertTrue(report.getString("stack"), report.getString("stack").contains("CrashReportsPluginTest"));

            // After clearReports, the next getReports returns an empty list.
            assertTrue(data(page, "clearReports").getBoolean("cleared"));
            assertEquals(0, data(page, "getReports").getJSONArray("reports").length());
        }
    }

    @Test
    public void onlyTheFiveNewestReportsAreKept() throws Exception {
        // Seven crashes with five kept leaves crashes 3 to 7, ordered oldest first, so index 0 is
        // crash 3 and index 4 is crash 7.
        for (int index = 1; index <= 7; index++) {
            crash("crash " + index);
        }
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            JSONArray reports = data(new PageBridge(controller.get().getBridge()), "getReports").getJSONArray("reports");
            assertEquals(5, reports.length());
            assertEquals("java.lang.IllegalStateException: crash 3", reports.getJSONObject(0).getString("message"));
            assertEquals("java.lang.IllegalStateException: crash 7", reports.getJSONObject(4).getString("message"));
        }
    }

    /**
     * Fails with the whole answer as message unless success is true, then returns its data object.
     */
    private static JSONObject data(PageBridge page, String method) throws Exception {
        JSONObject answer = page.call("CrashReports", method, null);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }
}
