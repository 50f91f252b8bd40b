/*
 * Checks the NativeTTS plugin against Robolectric's TextToSpeech shadow. The first test covers
 * speaking after the engine reports a successful init, the ttsProgress events, the status queries
 * and the refusal of empty text. The second test posts speak calls before init. It checks that a
 * pending request is answered as cancelled when a newer one arrives, and that only the newest is
 * spoken once init completes. engineReady() fires the init callback by hand, so the engine is
 * ready only after a test calls it.
 */
package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import java.util.List;
import online.norvador.app.testing.PageBridge;
import online.norvador.app.testing.PluginHostActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class NativeTTSPluginTest {

    @Before
    public void setUp() {
        PageBridge.installWebViewPackage();
        PluginHostActivity.plugins = List.of(NativeTTSPlugin.class);
    }

    /** The engine reports its start-up as the platform does, on the main thread. */
    private static void engineReady() {
        // Takes the most recently created TextToSpeech, the instance the plugin holds by the time
        // the activity is set up.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @Test
    public void speakAfterInitResolvesAndReportsProgress() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            engineReady();
            String progress = page.listen("NativeTTS", "ttsProgress");

            // Non-ASCII text, so the assertion below shows it reaches the engine unchanged.
            JSONObject spoken = PageCalls.data(page.call("NativeTTS", "speak",
                    new JSONObject().put("text", "Помощь в пути").put("language", "ru-RU")));
            assertTrue(spoken.getBoolean("success"));
            String utteranceId = spoken.getString("utteranceId");
            assertEquals("Помощь в пути",
                    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

            // Two progress events, start then done. The done event must carry the same utteranceId
            // the speak call returned.
            List<JSONObject> events = PageCalls.answers(progress, 2);
            assertEquals(2, events.size());
            assertEquals("start", events.get(0).getJSONObject("data").getString("event"));
            assertEquals("done", events.get(1).getJSONObject("data").getString("event"));
            assertEquals(utteranceId, events.get(1).getJSONObject("data").getString("utteranceId"));

            assertTrue(PageCalls.data(page.call("NativeTTS", "checkStatus", null)).getBoolean("initialized"));
            // Once the shadow has finished the utterance, isSpeaking is false. stop still answers
            // success with nothing playing.
            assertFalse(PageCalls.data(page.call("NativeTTS", "isSpeaking", null)).getBoolean("speaking"));
            assertTrue(PageCalls.data(page.call("NativeTTS", "stop", null)).getBoolean("success"));

            // Empty text is answered inside data with success false and a message, not as a failed
            // call.
            JSONObject empty = PageCalls.data(page.call("NativeTTS", "speak", new JSONObject().put("text", "")));
            assertFalse(empty.getBoolean("success"));
            assertEquals("Empty text", empty.getString("message"));
        }
    }

    @Test
    public void speakBeforeInitWaitsAndANewerRequestCancelsTheOlder() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            // post sends without waiting for an answer, since neither speak can finish before
            // init.
            String first = page.post("NativeTTS", "speak", new JSONObject().put("text", "one"));
            String second = page.post("NativeTTS", "speak", new JSONObject().put("text", "two"));
            JSONObject cancelled = PageCalls.data(PageCalls.answers(first, 1).get(0));
            assertTrue(cancelled.toString(), cancelled.getBoolean("cancelled"));
            // The newer request stays pending with no answer until the engine is ready.
            assertTrue(PageCalls.answers(second, 0).isEmpty());

            engineReady();
            JSONObject spoken = PageCalls.data(PageCalls.answers(second, 1).get(0));
            assertTrue(spoken.getBoolean("success"));
            // Only "two" reached the engine; the cancelled "one" was never spoken.
            assertEquals(List.of("two"),
                    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
        }
    }
}
