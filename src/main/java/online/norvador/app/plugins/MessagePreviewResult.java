/*
 * Immutable outcome of a preview fetch: a numeric status plus an optional title and body.
 */
package online.norvador.app.plugins;

public final class MessagePreviewResult {
    public final String title;
    public final String body;
    public final boolean blocked;
    public final int status;

    public MessagePreviewResult(int status, String title, String body, boolean blocked) {
        this.title = title;
        this.body = body;
        this.blocked = blocked;
        this.status = status;
    }

    public MessagePreviewResult(boolean blocked, String title, String body) {
        // The status is 3 when blocked, otherwise 2 if title or body is missing, otherwise 1. For
        // example, (false, "Hi", null) gives 2.
        this(blocked ? 3 : (title == null || body == null) ? 2 : 1, title, body, blocked);
    }

    public final boolean hasContent() {
        return title != null && body != null;
    }
}
