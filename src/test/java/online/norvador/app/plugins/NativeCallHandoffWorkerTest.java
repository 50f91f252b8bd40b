package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import apiserver.ApiStandIn;
import java.util.List;
import online.norvador.app.testing.StandIn;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeCallHandoffWorkerTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        PushTokenSyncWorkerTest.synchronousWorkManager(context);
        context.getSharedPreferences("secure_storage", Context.MODE_PRIVATE).edit()
                .putString("auth_token", "tok-1").commit();
    }

    /**
     * Idles the main looper so the enqueued work and anything it posts run before the final state
     * is read from the completed future.
     */
    private WorkInfo.State runWorker(String callId, long generation) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NativeCallHandoffWorker.class)
                .setInputData(new Data.Builder().putString("call_id", callId).putLong("generation", generation).build())
                .build();
        WorkManager.getInstance(context).enqueue(request);
        shadowOf(Looper.getMainLooper()).idle();
        return WorkManager.getInstance(context).getWorkInfoById(request.getId()).get().getState();
    }

    @Test
    public void anAnswerNeverHandedOffIsEndedWithReasonError() throws Exception {
        ApiStandIn api = StandIn.reset(new JSONObject("{\"tokens\":[\"tok-1\"],\"calls\":{\"call-9\":\"accepted\"}}"));
        // The saved handoff is 41 seconds old, while the next test leaves a 10-second-old one
        // alone, so the worker's deadline lies between these two ages.
        CallHelper.saveHandoffState(context, new CallHandoffState(2, 5L, System.currentTimeMillis() - 41_000L, "call-9"));

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker("call-9", 5L));

        // Exactly one request is expected: the end call itself, with no extra lookup before it.
        List<ApiStandIn.Request> requests = api.requests();
        assertEquals(1, requests.size());
        assertEquals("/calls/call-9/end", requests.get(0).path);
        assertEquals("error", requests.get(0).json().getString("reason"));
        assertEquals("ended:error", api.state().getJSONObject("calls").getString("call-9"));
        // the compensated handoff is cleared, its generation kept
        CallHandoffState cleared = CallHelper.loadHandoffState(context);
        assertEquals(1, cleared.status);
        assertEquals(5L, cleared.generation);
    }

    @Test
    public void aHandoffStillWithinItsDeadlineOrOfAnotherGenerationIsLeftAlone() throws Exception {
        ApiStandIn api = StandIn.reset(new JSONObject("{\"tokens\":[\"tok-1\"],\"calls\":{\"call-9\":\"accepted\"}}"));
        // First case: same generation 5 as the input, but only 10 seconds old, so still inside its
        // deadline.
        CallHelper.saveHandoffState(context, new CallHandoffState(2, 5L, System.currentTimeMillis() - 10_000L, "call-9"));
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker("call-9", 5L));
        // Second case: past the deadline, but stored under generation 6 while the worker is given
        // 5.
        CallHelper.saveHandoffState(context, new CallHandoffState(2, 6L, System.currentTimeMillis() - 41_000L, "call-9"));
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker("call-9", 5L));
        assertTrue(api.requests().isEmpty());
        assertEquals(2, CallHelper.loadHandoffState(context).status);
    }

    @Test
    public void aRefusedEndIsRetriedLater() throws Exception {
        ApiStandIn api = StandIn.reset(new JSONObject("{\"tokens\":[\"other\"],\"calls\":{\"call-9\":\"accepted\"}}"));
        CallHelper.saveHandoffState(context, new CallHandoffState(2, 5L, System.currentTimeMillis() - 41_000L, "call-9"));
        assertEquals(WorkInfo.State.FAILED, runWorker("call-9", 5L));
        assertEquals(401, api.requests().get(0).status);
        // the handoff stays expired, so a retry compensates it again
        assertEquals(4, CallHelper.loadHandoffState(context).status);
    }
}
