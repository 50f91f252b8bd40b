/*
 * Tracks pending active-call protection requests under generated keys and completes each request's
 * listener at most once through this class. startProtection stores the entry under the lock, then
 * schedules a delayed task for that key outside the lock, then attaches the timeout handle only if
 * the entry is still pending. completeProtection and finishProtection remove the entry, cancel its
 * timeout and notify the listener outside the lock. drainCalls removes and returns every pending
 * entry without notifying anyone; with shutdown set, every later start is rejected at once. All
 * map, flag and counter access is synchronized on the instance.
 */
package online.norvador.app.plugins;

import app.dispatch.CallStartCompletion;
import app.dispatch.QuickReplyResponder;
import handlers.HandlerExecutor;
import app.color.TaskRunnable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;

public final class ActiveCallRegistry {
  /**
   * Cap on pending entries: with 8 stored, the next request gets an overload result instead of
   * being queued.
   */
  private static final int MAX_PENDING_REQUESTS = 8;
  private static final long DEFAULT_START_TIMEOUT_MILLIS = 6000L;

  public final HandlerExecutor handlerHolder;
  /**
   * Maps keys such as "active-call-3" to PendingProtection; insertion order means drainCalls
   * returns the oldest requests first.
   */
  public final LinkedHashMap pendingProtections = new LinkedHashMap<>();
  public final long timeoutMillis;
  public boolean shuttingDown;
  /**
   * Incremented before use, so the first key is "active-call-1".
   */
  public long requestCounter;

  public ActiveCallRegistry(HandlerExecutor handlerHolder) {
    this.handlerHolder = handlerHolder;
    this.timeoutMillis = DEFAULT_START_TIMEOUT_MILLIS;
  }

  public final ExactMatchFilter startProtection(String callId, String callType, CallStartCompletion listener) {
    Objects.requireNonNull(callId, "callId");
    Objects.requireNonNull(callType, "callType");

    String activeCallKey = null;
    ResultInfo overloadResult = null;

    synchronized (this) {
      if (shuttingDown) {
        overloadResult = new ResultInfo(false, callId, callType, "Active call protection is shutting down");
      } else if (pendingProtections.size() >= MAX_PENDING_REQUESTS) {
        overloadResult = new ResultInfo(false, callId, callType, "Too many active call protection requests");
      } else {
        long nextId = requestCounter + 1;
        requestCounter = nextId;
        activeCallKey = "active-call-" + nextId;
        pendingProtections.put(activeCallKey, new PendingProtection(callId, callType, listener));
      }
    }

    // A rejected request notifies its listener at once on the caller's thread and gets a filter
    // with a null key, because nothing was stored.
    if (overloadResult != null) {
      listener.accept(overloadResult);
      return new ExactMatchFilter(null);
    }

    TaskRunnable cleanup;
    QuickReplyResponder handle;
    try {
      cleanup = new TaskRunnable(17, this, activeCallKey);
      // postDelayed returns false when the handler's looper cannot accept the task; throwing sends
      // that case into the catch so the stored entry is not left without a timeout.
      if (!handlerHolder.handler.postDelayed(cleanup, timeoutMillis)) {
        throw new IllegalStateException("Main looper rejected timeout task");
      }
      handle = new QuickReplyResponder(10, handlerHolder, cleanup);
    } catch (RuntimeException error) {
      // Removes the entry and reports the failure to its listener through completeProtection.
      finishProtection(activeCallKey, "Unable to schedule active call protection timeout");
      return new ExactMatchFilter(null);
    }

    boolean attached = false;
    // Between the put and here, another thread may have completed or drained the entry; attaching
    // only when it is still present keeps a stray timeout from outliving it.
    synchronized (this) {
      PendingProtection pending = (PendingProtection) pendingProtections.get(activeCallKey);
      if (pending == null) {
        // The timeout already fired or the registry was drained
        handlerHolder.handler.removeCallbacks(cleanup);
      } else {
        pending.timeout = handle;
        attached = true;
      }
    }

    // The caller gets the key only when the timeout is attached; otherwise the entry is already
    // gone.
    return attached ? new ExactMatchFilter(activeCallKey) : new ExactMatchFilter(null);
  }

  public final ArrayList drainCalls(boolean shutdown) {
    synchronized (this) {
      if (shutdown) {
        shuttingDown = true;
      }
      // Copy before clear, because clear empties the map that values() views.
      ArrayList result = new ArrayList<>(pendingProtections.values());
      pendingProtections.clear();
      return result;
    }
  }

  public final void finishProtection(String activeCallKey, String message) {
    completeProtection(activeCallKey, false, message);
  }

  /**
   * Ends a pending protection with the service's answer. Only the first end of a key completes
   * its listener.
   */
  public final void completeProtection(String activeCallKey, boolean success, String message) {
    PendingProtection pending;
    synchronized (this) {
      // Removing under the lock is what lets only the first end of a key win; a second call finds
      // null and returns.
      pending = (PendingProtection) pendingProtections.remove(activeCallKey);
      if (pending == null) {
        return;
      }
    }

    // A blank message such as "  " is replaced by the generic text; any other message is kept
    // untrimmed.
    String detail = message.trim().isEmpty() ? "Active call protection is unavailable" : message;
    ResultInfo result = new ResultInfo(success, pending.callId, pending.callType, detail);

    // The handle is null when the entry ended before startProtection attached it; otherwise the
    // delayed task is cancelled so it cannot fire for a finished key.
    QuickReplyResponder handle = pending.timeout;
    if (handle != null) {
      HandlerExecutor executor = (HandlerExecutor) handle.executor;
      TaskRunnable task = (TaskRunnable) handle.task;
      executor.handler.removeCallbacks(task);
    }

    CallStartCompletion listener = pending.completion;
    listener.accept(result);
  }
}
