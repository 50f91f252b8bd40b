package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

/** The claim rules the incoming-call jobs rest on: windows, tokens and terminal calls. */
public class CallAlertStateTest {

    @Test
    public void aClaimBlocksOtherCallsOnlyForItsWindow() {
        CallAlertState state = new CallAlertState();
        PresentationClaim first = state.claimIncoming(1_000L, "call-1");
        assertTrue(first.claimed);
        assertEquals("another_call_presented", state.claimIncoming(30_000L, "call-2").reason);
        // the same call again is accepted but not claimed a second time
        PresentationClaim again = state.claimIncoming(30_000L, "call-1");
        assertTrue(again.accepted);
        assertFalse(again.claimed);
        // at the end of the 60 s window the first claim has expired
        assertTrue(state.claimIncoming(61_000L, "call-2").claimed);
    }

    @Test
    public void aPresentationRunsOnlyForTheCurrentToken() {
        CallAlertState state = new CallAlertState();
        PresentationClaim decision = state.claimIncoming(1_000L, "call-1");
        AtomicInteger runs = new AtomicInteger();
        // a presentation not yet confirmed is not run
        assertFalse(state.runPresentation("call-1", decision.claimToken, runs::incrementAndGet));
        assertTrue(state.confirmPresentation(decision, () -> { }));
        assertFalse(state.runPresentation("call-1", decision.claimToken + 1, runs::incrementAndGet));
        assertTrue(state.runPresentation("call-1", decision.claimToken, runs::incrementAndGet));
        // a second delivery with the same token is stale
        assertFalse(state.runPresentation("call-1", decision.claimToken, runs::incrementAndGet));
        assertEquals(1, runs.get());
        // a decision of an earlier claim cannot be confirmed after the call ended and came again
        state.recordTerminalCall("call-1", 2_000L, false, () -> { });
        assertEquals("call_already_terminal", state.claimIncoming(3_000L, "call-1").reason);
        assertTrue(state.claimIncoming(62_000L, "call-1").claimed);
        assertFalse(state.confirmPresentation(decision, () -> { }));
    }

    @Test
    public void anEndedCallRunsItsTeardownOnceAndFreesTheState() {
        CallAlertState state = new CallAlertState();
        state.claimIncoming(1_000L, "call-1");
        AtomicInteger teardowns = new AtomicInteger();
        assertTrue(state.runIfUnclaimed("call-1", 2_000L, teardowns::incrementAndGet));
        assertFalse(state.runIfUnclaimed("call-1", 2_500L, teardowns::incrementAndGet));
        assertEquals(1, teardowns.get());
        assertTrue(state.claimIncoming(3_000L, "call-2").claimed);
    }

    @Test
    public void answeringReplacesTheAlertAndTellsTheVersionItWasClaimedUnder() {
        CallAlertState state = new CallAlertState();
        PresentationClaim decision = state.claimIncoming(1_000L, "call-1");
        state.confirmPresentation(decision, () -> { });
        AtomicInteger teardowns = new AtomicInteger();
        CallStartTicket ticket = state.beginOutgoing("call-1", 2_000L, teardowns::incrementAndGet);
        assertTrue(ticket.accepted);
        assertEquals(1, teardowns.get());
        assertEquals(1, ticket.previousPhase);
        assertEquals(state.stateVersion, ticket.stateVersion);
        assertTrue(state.isActiveCall("call-1"));
        assertFalse(state.beginOutgoing("call-2", 3_000L, teardowns::incrementAndGet).accepted);
    }
}
