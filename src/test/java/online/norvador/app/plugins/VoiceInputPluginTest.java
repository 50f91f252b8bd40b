/*
 * Drives the voice input plugin through a page bridge inside a Robolectric host activity, with
 * Robolectric's speech recognizer shadow standing in for the recognition service. Each test posts
 * a listen call and checks the state events the page hears. It then fires recognizer callbacks
 * (partial results, results, errors) on the most recently created recognizer and reads back how
 * the call was answered. Setup runs before each activity is built: it picks the plugin the host
 * loads, grants microphone access and registers a recognition service.
 */
package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import java.util.ArrayList;
import java.util.List;
import online.norvador.app.testing.PageBridge;
import online.norvador.app.testing.PluginHostActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class VoiceInputPluginTest {
    /**
     * A well-formed id is "voice-" followed by 32 hex digits; the shorter "voice-123" used later
     * is answered with VOICE_FAILED instead.
     */
    private static final String REQUEST_ID = "voice-0123456789abcdef0123456789abcdef";

    @Before
    public void setUp() {
        PageBridge.installWebViewPackage();
        // The host activity reads this static list when it is built, so it must be set before
        // buildActivity.
        PluginHostActivity.plugins = List.of(VoiceInputPlugin.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A phone with a speech recognition service installed.
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        // The service is found only through an intent filter for the recognition interface; adding
        // the component alone would leave it unmatched.
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /**
     * The same bundle shape serves partial and final results: a one-element list under
     * RESULTS_RECOGNITION.
     */
    private static Bundle recognized(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return bundle;
    }

    /**
     * Each listen attempt creates its own recognizer, so after a retry this returns the
     * replacement, not the first one.
     */
    private static SpeechRecognizer recognizer() {
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    }

    @Test
    public void listenResolvesWithTheRecognizedTextAndReportsProgress() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            assertTrue(PageCalls.data(page.call("VoiceInput", "isAvailable", null)).getBoolean("available"));
            // The listeners are registered before listen so the first "listening" state and the
            // partials are not missed.
            String states = page.listen("VoiceInput", "voiceState");
            String partials = page.listen("VoiceInput", "voicePartial");

            // post returns the callback id without waiting; the answer only arrives once a
            // recognizer callback fires.
            String listen = page.post("VoiceInput", "listen",
                    new JSONObject().put("requestId", REQUEST_ID).put("language", "en-US"));
            assertEquals("listening", PageCalls.answers(states, 1).get(0).getJSONObject("data").getString("state"));
            assertEquals("en-US", shadowOf(recognizer()).getLastRecognizerIntent()
                    .getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
            shadowOf(recognizer()).triggerOnPartialResults(recognized("need a"));
            // The final text has surrounding spaces: "  need a tow truck " is expected back
            // trimmed as "need a tow truck".
            shadowOf(recognizer()).triggerOnResults(recognized("  need a tow truck "));

            JSONObject result = PageCalls.data(PageCalls.answers(listen, 1).get(0));
            assertEquals("need a tow truck", result.getString("text"));
            assertEquals(REQUEST_ID, result.getString("requestId"));
            assertEquals("need a", PageCalls.answers(partials, 1).get(0).getJSONObject("data").getString("text"));
            // A second state event, "idle", follows the final result.
            assertEquals("idle", PageCalls.answers(states, 2).get(1).getJSONObject("data").getString("state"));

            // call returns the answer directly, and this malformed id is refused without starting
            // recognition.
            JSONObject bad = page.call("VoiceInput", "listen", new JSONObject().put("requestId", "voice-123"));
            assertFalse(bad.getBoolean("success"));
            assertEquals("VOICE_FAILED", bad.getJSONObject("error").getString("code"));
        }
    }

    @Test
    public void missingOfflineLanguageRetriesOnline() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            String states = page.listen("VoiceInput", "voiceState");
            // No options at all: the listen runs without a request id or language.
            String listen = page.post("VoiceInput", "listen", null);
            PageCalls.answers(states, 1);
            SpeechRecognizer offline = recognizer();
            assertTrue(shadowOf(offline).getLastRecognizerIntent()
                    .getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false));

            // A missing offline language makes the plugin retry online instead of answering, so no
            // answer exists yet.
            shadowOf(offline).triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
            PageCalls.answers(listen, 0);
            SpeechRecognizer online = recognizer();
            assertTrue(online != offline);
            // The default is true, so this passes only if the retry's intent sets the extra
            // explicitly to false.
            assertFalse(shadowOf(online).getLastRecognizerIntent()
                    .getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true));
            shadowOf(online).triggerOnResults(recognized("эвакуатор"));
            assertEquals("эвакуатор", PageCalls.data(PageCalls.answers(listen, 1).get(0)).getString("text"));
        }
    }

    @Test
    public void cancelWithAnotherRequestIdLeavesTheListenRunning() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            String states = page.listen("VoiceInput", "voiceState");
            String listen = page.post("VoiceInput", "listen",
                    new JSONObject().put("requestId", REQUEST_ID));
            PageCalls.answers(states, 1);

            // This id differs from the running listen's, so that listen gets no answer.
            page.call("VoiceInput", "cancel",
                    new JSONObject().put("requestId", "voice-ffffffffffffffffffffffffffffffff"));
            assertTrue(PageCalls.answers(listen, 0).isEmpty());
            page.call("VoiceInput", "cancel", new JSONObject().put("requestId", REQUEST_ID));
            JSONObject cancelled = PageCalls.answers(listen, 1).get(0);
            assertEquals("VOICE_CANCELLED", cancelled.getJSONObject("error").getString("code"));
            // Cancelling with the matching id answers VOICE_CANCELLED and destroys the recognizer.
            assertTrue(shadowOf(recognizer()).isDestroyed());
        }
    }
}
