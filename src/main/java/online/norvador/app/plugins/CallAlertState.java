/*
 * Tracks at most one call at a time in a single shared instance. Phase 1 is an incoming alert with
 * a 60 s deadline, and phase 3 is an outgoing call with a 6 h deadline. A presentation claim moves
 * through claimIncoming, then confirmPresentation, then runPresentation, and each step is tied to
 * a claim token. Recently terminated IDs are kept for 60 s and stop those calls from starting
 * again. The public synchronized methods hold the instance lock while they call the unsynchronized
 * helpers.
 */
package online.norvador.app.plugins;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serializes transitions between an incoming call alert, an active outgoing call and the set of
 * recently terminated call IDs.
 */
public final class CallAlertState {

    public static final CallAlertState instance = new CallAlertState();

    /**
     * Source of claim tokens. It is pre-incremented, so the first token is 1, and 0 (set by
     * clearClaim) means that no claim exists.
     */
    public long claimCounter;
    /**
     * Incremented by activate and by reset. beginOutgoing returns the value in its ticket after
     * its own activation.
     */
    public long stateVersion;
    public long claimToken;
    public String activeCallId;
    // 0 = none, 1 = incoming alert presenting, 3 = outgoing call active.
    public int activePhase;
    /**
     * Absolute time in ms. expireIfDue resets the state once nowMs reaches this value.
     */
    public long activeDeadline;
    // 1 = ready, 2 = claimed, 3 = presentation confirmed, 4 = presentation handed to the dispatcher.
    public int claimStage = 1;

    // Recently terminated call IDs mapped to the time at which they expire; at most 16 are kept.
    public final LinkedHashMap recentCallIds = new LinkedHashMap();
    public final long claimWindowMillis;
    public final long activeWindowMillis;
    public final long recentTtlMillis;

    /**
     * Trims the input and returns null for a null or blank value, so " c1 " and "c1" are treated
     * as the same call.
     */
    public static String normalizeId(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        if (value.isEmpty()) return null;
        return value;
    }

    /**
     * Accepted result that captures the current phase, call ID and token for a later
     * confirmPresentation.
     */
    public final PresentationClaim claimResult(boolean claimed, boolean acknowledge, String reason) {
        return new PresentationClaim(
                true,
                claimed,
                acknowledge,
                activePhase,
                reason,
                activeCallId, claimToken);
    }

    public final PresentationClaim rejected(String reason) {
        return new PresentationClaim(false, false, false, activePhase, reason, activeCallId, claimToken);
    }

    /**
     * Clears the active call and its claim, then increments stateVersion.
     */
    public final void reset() {
        activeCallId = null;
        activePhase = 0;
        activeDeadline = 0L;
        clearClaim();
        stateVersion++;
    }

    public final void clearClaim() {
        claimStage = 1;
        claimToken = 0L;
    }

    // An outgoing call without an ID is tracked under the placeholder "__outgoing_active__".
    public final synchronized CallStartTicket beginOutgoing(String rawCallId, long nowMs, Runnable onInvalidateAccepted) {
        // Null or blank IDs fall back to the placeholder, which the terminal-ID check on the next
        // lines never blocks.
        String id = normalizeId(rawCallId);
        String effectiveId = id != null ? id : "__outgoing_active__";

        expireIfDue(nowMs);
        pruneTerminal(nowMs);
        if (!"__outgoing_active__".equals(effectiveId)
                && recentCallIds.containsKey(effectiveId)) {
            return new CallStartTicket(false, null, -1L, null,
                    0, 0L);
        }
        String currentId = activeCallId;
        // A different active call blocks the start, except a phase-3 placeholder call. For
        // example, if "__outgoing_active__" is active and beginOutgoing("c1") is called, c1
        // replaces it and the ticket reports the placeholder as the previous call.
        if (currentId != null
                && !currentId.equals(effectiveId)
                && !(activePhase == 3
                && "__outgoing_active__".equals(activeCallId))) {
            return new CallStartTicket(false, null, -1L, null,
                    0, 0L);
        }

        // The previous state is reported back to the caller.
        int previousPhase = activePhase;
        long previousDeadline = activeDeadline;
        // A claim in progress on the same call is withdrawn, and the callback runs while the lock
        // is still held.
        if (currentId != null
                && (currentId.equals(effectiveId) || "__outgoing_active__".equals(effectiveId))
                && claimStage != 1) {
            clearClaim();
            onInvalidateAccepted.run();
        }
        // The call is re-activated as outgoing even when the same ID was presenting as an incoming
        // alert, and the deadline is reset to now + 6 h.
        activate(3,
                nowMs + activeWindowMillis, effectiveId);
        return new CallStartTicket(true, effectiveId, stateVersion, currentId,
                previousPhase, previousDeadline);
    }

    /** Atomically claims only if idle. This method performs no UI I/O while synchronized. */
    public final synchronized PresentationClaim claimIncoming(long nowMs, String rawCallId) {
        String id = normalizeId(rawCallId);
        if (id == null) return rejected("missing_call_id");
        expireIfDue(nowMs);
        pruneTerminal(nowMs);

        if (recentCallIds.containsKey(id)) {
            return rejected("call_already_terminal");
        }
        String currentId = activeCallId;
        // When idle, the call is activated in phase 1 and issued a new token at stage 2. For
        // example, the first claim at t=1000 gets token 1 and deadline 61000.
        if (currentId == null) {
            activate(1,
                    nowMs + claimWindowMillis, id);
            claimToken = ++claimCounter;
            claimStage = 2;
            return claimResult(true, false, "native_alert_claimed");
        }
        // A repeat alert for the same presenting call is accepted but unclaimed, so it is not
        // presented twice.
        if (currentId.equals(id)) {
            if (activePhase == 3) return rejected("same_call_already_active");
            return claimResult(false, false, "same_call_already_presented");
        }
        return rejected(activePhase == 3
                ? "another_call_active"
                : "another_call_presented");
    }

    /** Clears the active call if it has the given ID. */
    public final synchronized void dismiss(String rawCallId) {
        String id = normalizeId(rawCallId);
        if (id == null || !id.equals(activeCallId)) return;
        reset();
    }

    // Records a terminated call; the task runs only if that call was the active one.
    public final synchronized boolean runIfUnclaimed(String rawCallId, long nowMs, Runnable taskWhenIdle) {
        return recordTerminalCall(rawCallId, nowMs, false, taskWhenIdle);
    }

    public final synchronized boolean recordTerminalCall(String rawCallId, long nowMs, boolean runWhenIdle,
                                                         Runnable taskWhenIdle) {
        // Runs the task at most once per call. The return value reports whether it ran.
        String id = normalizeId(rawCallId);
        if (id == null) return false;
        pruneTerminal(nowMs);
        // Removing the ID before putting it moves it to the newest insertion position, so the loop
        // below evicts the oldest entry first. For example, a 17th distinct ID drops the first one
        // recorded.
        recentCallIds.remove(id);
        recentCallIds.put(id, nowMs + recentTtlMillis);
        while (recentCallIds.size() > 16) {
            Iterator iterator = recentCallIds.entrySet().iterator();
            if (!iterator.hasNext()) break;
            iterator.next();
            iterator.remove();
        }
        // With no active call the task runs only if runWhenIdle is set, and runIfUnclaimed passes
        // false.
        if (activeCallId == null) {
            if (runWhenIdle) taskWhenIdle.run();
            return runWhenIdle;
        }
        if (!id.equals(activeCallId)) return false;
        // The task runs with the claim already cleared but the call still active, and the call is
        // reset only afterwards.
        clearClaim();
        taskWhenIdle.run();
        reset();
        return true;
    }

    public final synchronized boolean confirmPresentation(PresentationClaim decision, Runnable onPresented) {
        // A decision left over from an earlier claim fails this check because its token differs
        // from the current one.
        if (decision == null
                || !decision.accepted
                || !decision.claimed
                || decision.callId == null
                || !decision.callId.equals(activeCallId)
                || decision.claimToken != claimToken
                || claimStage != 2
                || activePhase != 1) {
            return false;
        }
        try {
            onPresented.run();
            // The stage moves to 3 only after onPresented succeeds. If onPresented throws, the
            // whole state is reset and the exception is rethrown.
            claimStage = 3;
            return true;
        } catch (RuntimeException exception) {
            reset();
            throw exception;
        }
    }

    // Hands a confirmed presentation to the dispatcher if the claim token is still current.
    public final synchronized boolean runPresentation(String rawCallId, long claimToken, Runnable dispatcher) {
        String id = normalizeId(rawCallId);
        if (id == null
                || !id.equals(activeCallId)
                || activePhase != 1
                || claimStage != 3
                || this.claimToken != claimToken) {
            return false;
        }
        // The stage is set before dispatch, so a second or reentrant call sees stage 4 and returns
        // false. If dispatch fails, only the claim is cleared and the call stays active.
        claimStage = 4;
        try {
            dispatcher.run();
            return true;
        } catch (RuntimeException exception) {
            clearClaim();
            throw exception;
        }
    }

    public final void activate(int phase, long deadline, String callId) {
        activeCallId = callId;
        activePhase = phase;
        activeDeadline = deadline;
        stateVersion++;
    }

    public final void expireIfDue(long nowMs) {
        // The active call is only expired here, which runs when beginOutgoing and claimIncoming
        // are called.
        if (activeCallId != null && nowMs >= activeDeadline) {
            reset();
        }
    }

    public final synchronized boolean isActiveCall(String rawCallId) {
        String id = normalizeId(rawCallId);
        return id != null && activePhase == 3
                && id.equals(activeCallId);
    }

    /**
     * Works in any phase. After the action, an incoming alert is reset, while an outgoing call
     * stays active with its claim cleared.
     */
    public final synchronized boolean finishIfActive(String rawCallId, Runnable action) {
        String id = normalizeId(rawCallId);
        if (id == null || activeCallId == null || !id.equals(activeCallId))
            return false;
        clearClaim();
        action.run();
        if (activePhase != 3) reset();
        return true;
    }

    public final void pruneTerminal(long nowMs) {
        Iterator entries = recentCallIds.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            // An entry is removed once now reaches its expiry. For example, an ID recorded at 5000
            // with a 60000 TTL is pruned from 65000 onward.
            if (nowMs >= ((Long) entry.getValue()).longValue()) entries.remove();
        }
    }

    public CallAlertState() {
        // Alert claims and terminal IDs last 60 s, and outgoing calls last 6 h.
        long sixHoursMs = 6L * 60L * 60L * 1000L;
        this.claimWindowMillis = 60L * 1000L;
        this.activeWindowMillis = sixHoursMs;
        this.recentTtlMillis = 60L * 1000L;
    }

}
