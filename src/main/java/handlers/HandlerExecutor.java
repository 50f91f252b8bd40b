package handlers;

import android.os.Handler;

/**
 * The handler that CallKit's active-call protection posts its start timeouts on.
 */
public final class HandlerExecutor {
    public final Handler handler;

    public HandlerExecutor(Handler handler) {
        this.handler = handler;
    }
}
