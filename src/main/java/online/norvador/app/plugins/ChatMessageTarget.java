package online.norvador.app.plugins;

/**
 * The chat message a push names, as its preview is fetched and its reply is sent: the chat id,
 * the message id and the chat type.
 */
public final class ChatMessageTarget {
  public final String chatId;
  public final String messageId;
  public final String chatType;

  public ChatMessageTarget(String chatId, String messageId, String chatType) {
    this.chatId = chatId;
    this.messageId = messageId;
    this.chatType = chatType;
  }
}
