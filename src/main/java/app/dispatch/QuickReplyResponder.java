package app.dispatch;

/**
 * Cancel handle of a posted protection timeout: the executor it was posted on and the task.
 */
public final class QuickReplyResponder {
    public final Object executor;
    public final Object task;

    public QuickReplyResponder(int kind, Object executor, Object task) {
        this.executor = executor;
        this.task = task;
    }
}
