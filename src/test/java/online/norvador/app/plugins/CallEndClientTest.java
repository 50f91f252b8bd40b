package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;

import apiserver.ApiStandIn;
import online.norvador.app.testing.StandIn;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallEndClientTest {

    @Test
    public void endCallReachesTheBackendThroughTheSetting() throws Exception {
        ApiStandIn api = StandIn.reset(new JSONObject("{\"tokens\":[\"tok-1\"],\"calls\":{\"call-7\":\"ringing\"}}"));

        assertEquals(200, CallEndClient.endCall("tok-1", "call-7"));
        assertEquals("ended:error", api.state().getJSONObject("calls").getString("call-7"));
        assertEquals("/calls/call-7/end", api.requests().get(0).path);
        // a token the backend did not issue is refused, and the call stays as it was
        assertEquals(401, CallEndClient.endCall("forged", "call-7"));
        // a second end of the same call is a conflict
        assertEquals(409, CallEndClient.endCall("tok-1", "call-7"));
    }
}
