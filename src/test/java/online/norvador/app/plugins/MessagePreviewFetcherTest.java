package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import apiserver.ApiStandIn;
import java.nio.charset.StandardCharsets;
import online.norvador.app.testing.StandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagePreviewFetcherTest {
    private static final String CHAT = "5f0c7e1a-0000-4000-8000-00000000000a";
    private static final String MESSAGE = "5f0c7e1a-0000-4000-8000-00000000000b";
    private static final ChatMessageTarget TARGET = new ChatMessageTarget(CHAT, MESSAGE, "direct");
    private static final PushRegistration DEVICE = new PushRegistration("inst-1", "online.norvador.app", "cred-1");

    private static ApiStandIn standIn(String title, String body) throws Exception {
        return StandIn.reset(new JSONObject()
                .put("tokens", new JSONArray().put("tok-1"))
                .put("installations", new JSONArray().put(DEVICE.toJson()))
                .put("chats", new JSONObject().put(CHAT, new JSONObject().put("type", "direct")
                        .put("messages", new JSONObject().put(MESSAGE,
                                new JSONObject().put("title", title).put("body", body))))));
    }

    private static MessagePreviewResult fetch(String token) throws Exception {
        return (MessagePreviewResult) new MessagePreviewFetcher(TARGET, token, DEVICE, "en").call();
    }

    @Test
    public void thePreviewTextIsCleanedOfControlAndBidiCharacters() throws Exception {
        ApiStandIn api = standIn("\u202EAnna\u0007", " Are\u2066 you\u0000 near?\n ");

        MessagePreviewResult preview = fetch("tok-1");

        assertEquals(1, preview.status);
        assertEquals("Anna", preview.title);
        assertEquals("Are you near?", preview.body);
        assertEquals("GET", api.requests().get(0).method);
        assertTrue(api.requests().get(0).query.contains("locale=en"));
    }

    @Test
    public void aTitleThatIsEmptyAfterCleaningGivesNoContent() throws Exception {
        standIn("\u202A\u202C", "Are you near?");

        MessagePreviewResult preview = fetch("tok-1");

        assertEquals(2, preview.status);
        assertNull(preview.body);
    }

    @Test
    public void aRejectedTokenFallsBackToTheDeviceRoute() throws Exception {
        ApiStandIn api = standIn("Anna", "Are you near?");

        MessagePreviewResult preview = fetch("revoked-token");

        assertEquals("Are you near?", preview.body);
        assertEquals(401, api.requests().get(0).status);
        assertEquals("/push/installations/message-preview", api.requests().get(1).path);
        assertEquals("cred-1", api.requests().get(1).json().getString("push_credential"));
    }

    @Test
    public void anExpiredJwtGoesStraightToTheDeviceRoute() throws Exception {
        ApiStandIn api = standIn("Anna", "Are you near?");
        String payload = Base64.encodeToString(
                ("{\"exp\":" + (System.currentTimeMillis() / 1000 - 1) + "}").getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

        MessagePreviewResult preview = fetch("eyJhbGciOiJIUzI1NiJ9." + payload + ".sig");

        assertEquals(1, preview.status);
        assertEquals(1, api.requests().size());
        assertEquals("/push/installations/message-preview", api.requests().get(0).path);
    }

    @Test
    public void anUnavailablePreviewIsBlocked() throws Exception {
        standIn("Anna", "Are you near?");

        MessagePreviewResult preview = (MessagePreviewResult) new MessagePreviewFetcher(
                new ChatMessageTarget(CHAT, "5f0c7e1a-0000-4000-8000-0000000000ff", "direct"), "tok-1", DEVICE, "ru").call();

        assertTrue(preview.blocked);
        assertEquals(3, preview.status);
    }
}
