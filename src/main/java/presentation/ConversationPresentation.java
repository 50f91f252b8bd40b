package presentation;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

/**
 * The conversation a chat notification shows: its MessagingStyle, the ids of the messages in it
 * and the ids whose content came from the server preview (handed to the reply action as seen).
 */
public final class ConversationPresentation {
    public final NotificationCompat.MessagingStyle androidMessagingStyle;
    public final ArrayList<String> messageIds;
    public final ArrayList<String> seenMessageIds;

    public ConversationPresentation(NotificationCompat.MessagingStyle androidMessagingStyle,
            ArrayList<String> messageIds, ArrayList<String> seenMessageIds) {
        this.androidMessagingStyle = androidMessagingStyle;
        this.messageIds = messageIds;
        this.seenMessageIds = seenMessageIds;
    }

    /** A copy of the stored id list; a missing list gives an empty one. */
    public static ArrayList<String> copyIds(ArrayList<String> ids) {
        return ids == null ? new ArrayList<>() : new ArrayList<>(ids);
    }
}
