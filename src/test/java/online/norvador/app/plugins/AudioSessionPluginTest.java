/*
 * Robolectric tests for AudioSessionPlugin: call-mode routing over AudioManager communication
 * devices, output switching, session owners, generation checks, and restoring the audio mode in
 * place before activation. Setup gives the shadow AudioManager an earpiece (id 1) and a speaker
 * (id 2), with MODE_RINGTONE as the baseline. Each test calls the plugin as the page would,
 * unwraps answers with PageCalls.data, and checks the mode and communication device on the same
 * AudioManager.
 */
package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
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
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioSessionPluginTest {
    private AudioManager audioManager;

    /** The builder gives every device id 0; a phone gives each its own. */
    private static AudioDeviceInfo device(int type, int id) {
        // The built device is then patched by reflection, writing the id into its port handle.
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        ReflectionHelpers.setField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(device, "mPort"), "mHandle"), "mId", id);
        return device;
    }

    @Before
    public void setUp() {
        PageBridge.installWebViewPackage();
        PluginHostActivity.plugins = List.of(AudioSessionPlugin.class);
        // The mode and communication device that the tests assert are read back from this manager.
        audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // A phone with an earpiece and a speaker, playing a ringtone before the call starts.
        shadowOf(audioManager).setAvailableCommunicationDevices(List.of(
                device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2)));
        // This mode is the baseline that deactivation must bring back; both tests assert it after
        // releasing.
        audioManager.setMode(AudioManager.MODE_RINGTONE);
    }

    @Test
    public void callModeRoutesTheCallAndDeactivationRestoresTheBaseline() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            // The category is set before activation; its answer is not checked.
            page.call("AudioSession", "setCategory", new JSONObject().put("category", "playAndRecord"));

            // An audio call with no owner given is reported as owned by "call" and routed to the
            // earpiece.
            JSONObject active = PageCalls.data(page.call("AudioSession", "activateCallMode",
                    new JSONObject().put("callType", "audio")));
            assertTrue(active.toString(), active.getBoolean("success"));
            assertEquals("call", active.getString("sessionOwner"));
            assertEquals("earpiece", active.getString("output"));
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
            assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audioManager.getCommunicationDevice().getType());

            JSONObject outputs = PageCalls.data(page.call("AudioSession", "getAvailableOutputs", null));
            // Both devices from setup are listed, earpiece first.
            assertEquals("[\"earpiece\",\"speaker\"]", outputs.getJSONArray("outputs").toString());

            // Listening before setOutput captures the outputsChanged event the switch emits;
            // answers(changes, 1) takes that one answer.
            String changes = page.listen("AudioSession", "outputsChanged");
            JSONObject speaker = PageCalls.data(page.call("AudioSession", "setOutput", new JSONObject()
                    .put("output", "speaker").put("sessionGeneration", active.getLong("sessionGeneration"))));
            assertTrue(speaker.toString(), speaker.getBoolean("routeChanged"));
            assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audioManager.getCommunicationDevice().getType());
            assertEquals("speaker", PageCalls.answers(changes, 1).get(0).getJSONObject("data").getString("output"));
            assertTrue(PageCalls.data(page.call("AudioSession", "isCallModeActive", null)).getBoolean("active"));

            assertTrue(PageCalls.data(page.call("AudioSession", "deactivateCallMode", null)).getBoolean("success"));
            assertEquals(AudioManager.MODE_RINGTONE, audioManager.getMode());
            // A null device shows the communication route was cleared, not just the mode reset.
            assertNull(audioManager.getCommunicationDevice());
            assertFalse(PageCalls.data(page.call("AudioSession", "isCallModeActive", null)).getBoolean("active"));

            // A malformed owner is rejected with an error message, and the mode stays at the
            // baseline.
            JSONObject invalid = page.call("AudioSession", "activateCallMode",
                    new JSONObject().put("sessionOwner", "assistant-voice:short"));
            // The failed answer is read directly, not through PageCalls.data, because success and
            // error sit at its top level.
            assertFalse(invalid.getBoolean("success"));
            assertEquals("Invalid audio session owner", invalid.getJSONObject("error").getString("message"));
            assertEquals(AudioManager.MODE_RINGTONE, audioManager.getMode());
        }
    }

    @Test
    public void anotherOwnerIsRefusedButTheCallTakesOverAndStaleReleasesAreIgnored() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            // An assistant-voice owner gets the speaker rather than the earpiece.
            JSONObject assistant = PageCalls.data(page.call("AudioSession", "activateCallMode",
                    new JSONObject().put("sessionOwner", "assistant-voice:abcd1234")));
            assertTrue(assistant.toString(), assistant.getBoolean("success"));
            assertEquals("speaker", assistant.getString("output"));

            // While one assistant owner holds the session, a second assistant owner is refused.
            JSONObject refused = PageCalls.data(page.call("AudioSession", "activateCallMode",
                    new JSONObject().put("sessionOwner", "assistant-voice:zzzz9999")));
            assertFalse(refused.getBoolean("success"));

            // A call is not refused: it takes the session from the assistant and moves the route
            // to the earpiece.
            JSONObject call = PageCalls.data(page.call("AudioSession", "activateCallMode",
                    new JSONObject().put("callType", "audio")));
            assertEquals("call", call.getString("sessionOwner"));
            assertEquals("earpiece", call.getString("output"));
            long generation = call.getLong("sessionGeneration");
            // Every takeover raises the generation, so the assistant's old value no longer
            // matches.
            assertTrue(generation > assistant.getLong("sessionGeneration"));

            // A release carrying the superseded generation fails and leaves call mode in place.
            JSONObject stale = PageCalls.data(page.call("AudioSession", "deactivateCallMode",
                    new JSONObject().put("sessionGeneration", assistant.getLong("sessionGeneration"))));
            assertFalse(stale.getBoolean("success"));
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());

            // Releasing with the current generation ends the call's session.
            page.call("AudioSession", "deactivateCallMode", new JSONObject().put("sessionGeneration", generation));
            // The baseline kept is the one from before the first activation.
            assertEquals(AudioManager.MODE_RINGTONE, audioManager.getMode());
        }
    }
}
