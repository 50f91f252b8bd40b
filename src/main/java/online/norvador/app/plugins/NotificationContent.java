package online.norvador.app.plugins;

/**
 * The title and body a regular push shows, in the notification language they were chosen for.
 */
public final class NotificationContent {
    public final String title;
    public final String body;
    public final String language;

    public NotificationContent(String title, String body, String language) {
        this.title = title;
        this.body = body;
        this.language = language;
    }
}
