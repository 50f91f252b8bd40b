/*
 * Fetches a message preview as a Callable for whichever executor runs it. With a complete push
 * registration and an expired token, it goes straight to MessagePreviewClient.fetchPreview.
 * Otherwise it sends a bearer-token GET and maps errors to status results. Statuses 8 and 9 also
 * fall back to fetchPreview when the registration is complete, and any opened connection is
 * disconnected in the finally block.
 */
package online.norvador.app.plugins;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

public final class MessagePreviewFetcher implements Callable<MessagePreviewResult> {
  public final ChatMessageTarget previewTarget;
  public final String authToken;
  public final String userLocale;
  public final PushRegistration registration;

  public MessagePreviewFetcher(ChatMessageTarget previewTarget, String authToken, PushRegistration registration, String userLocale) {
    this.previewTarget = previewTarget;
    this.authToken = authToken;
    this.registration = registration;
    this.userLocale = userLocale;
  }

  @Override
  public MessagePreviewResult call() throws Exception {
    boolean completeRegistration = registration.isComplete();
    // The expiry check runs only when a fallback is possible, so an expired token with an
    // incomplete registration still goes through the GET.
    if (completeRegistration && MessagePreviewClient.isJwtExpired(System.currentTimeMillis(), authToken)) {
      return MessagePreviewClient.fetchPreview(previewTarget, registration, userLocale);
    }

    MessagePreviewResult preview;
    // Only non-empty, bounded tokens without line breaks may go into the header
    if (authToken != null && !authToken.isEmpty() && authToken.length() <= 8192 && authToken.indexOf(13) < 0 && authToken.indexOf(10) < 0) {
      HttpURLConnection connection = null;
      try {
        // Ids are URL-encoded, the locale is reduced to "en" or "ru" (so "de" or null becomes
        // "ru"), and max_chars is fixed at 5000.
        String query = "?chat_id="
          + URLEncoder.encode(String.valueOf(previewTarget.chatId), "UTF-8")
          + "&message_id="
          + URLEncoder.encode(String.valueOf(previewTarget.messageId), "UTF-8")
          + "&chat_type="
          + URLEncoder.encode(String.valueOf(previewTarget.chatType), "UTF-8")
          + "&locale="
          + ("en".equals(userLocale) ? "en" : "ru")
          + "&max_chars=5000";
        connection = (HttpURLConnection) new URL(ApiConfig.buildUrl("/notifications/message-preview") + query).openConnection();
        connection.setRequestMethod("GET");
        // A 3xx response is handed to parseResponse as it is instead of being followed.
        connection.setInstanceFollowRedirects(false);
        // Connect and read limits of 2 and 2.5 seconds keep a slow server from holding the worker
        // long.
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(2500);
        connection.setUseCaches(false);
        connection.setRequestProperty("Authorization", "Bearer " + authToken);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-store");
        preview = MessagePreviewClient.parseResponse(previewTarget, connection);
      } catch (SocketTimeoutException ignored) {
        preview = MessagePreviewClient.statusResult(4);
      } catch (IOException ignored) {
        preview = MessagePreviewClient.statusResult(6);
      } catch (Exception ignored) {
        preview = MessagePreviewClient.failure();
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    } else {
      // A missing, oversized or multi-line token never reaches the network and yields status 8.
      preview = MessagePreviewClient.statusResult(8);
    }
    int status = preview.status;
    // E.g. status 8 with a complete registration goes to fetchPreview; with an incomplete one the
    // 8 is returned as is.
    if ((status == 9 || status == 8) && completeRegistration) {
      return MessagePreviewClient.fetchPreview(previewTarget, registration, userLocale);
    }
    return preview;
  }
}
