package online.norvador.app.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import online.norvador.app.testing.PageBridge;
import org.json.JSONObject;

/** Waits for the whole fromNative answers (errors included) to a call posted with PageBridge.post. */
final class PageCalls {
    private PageCalls() {}

    /** The data of a successful answer; fails with the whole answer otherwise. */
    static JSONObject data(JSONObject answer) throws Exception {
        if (!answer.optBoolean("success")) throw new AssertionError("call failed: " + answer);
        return answer.getJSONObject("data");
    }

    /** Waits until at least {@code count} answers carry the callbackId; returns them all. */
    static List<JSONObject> answers(String callbackId, int count) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        List<JSONObject> found = new ArrayList<>();
        do {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            found.clear();
            for (String script : PageBridge.scripts()) {
                JSONObject answer = PageBridge.fromNative(script);
                if (answer != null && callbackId.equals(answer.optString("callbackId"))) found.add(answer);
            }
        } while (found.size() < count && System.currentTimeMillis() < deadline);
        return found;
    }
}
