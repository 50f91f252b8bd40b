/*
 * Posts the push registration, the target chat and message, a locale and a size limit as JSON to
 * the message-preview endpoint, then turns the HTTP reply into a MessagePreviewResult.
 * fetchPreview owns the connection and maps transport errors to status codes. parseResponse reads
 * a bounded body and checks that the server echoed the requested chat and message. cleanText
 * filters the title and body. failure and statusResult build the empty results.
 */
package online.norvador.app.plugins;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

// Fetches a message preview (title and body) from the push API.
public abstract class MessagePreviewClient {
    /**
     * There is no queue and at most two threads. With a SynchronousQueue a task runs only if a
     * thread is free or can be started, so a third concurrent submission is rejected by the
     * default policy. The core size is 0, so idle threads exit after 15 seconds.
     */
    public static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(0, 2, 15L, TimeUnit.SECONDS, new SynchronousQueue<>(), new NotificationPreviewThreadFactory());

    public static String cleanText(int maxChars, final Object value) {
        if (!(value instanceof String)) {
            return null;
        }
        String cleaned = ((String) value).replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F\\u202A-\\u202E\\u2066-\\u2069]", "").trim();
        // The limit counts code points, not chars, so a surrogate pair counts once. An empty
        // result or one over maxChars yields null, which parseResponse treats as failure.
        if (cleaned.isEmpty() || cleaned.codePointCount(0, cleaned.length()) > maxChars) {
            return null;
        }
        return cleaned;
    }

    public static MessagePreviewResult fetchPreview(final ChatMessageTarget previewTarget, final PushRegistration registration, final String locale) {
        // An incomplete registration gives status 8 and sends no request.
        if (!registration.isComplete()) {
            return statusResult(8);
        }
        HttpURLConnection connection = null;
        try {
            // Any locale other than exactly "en", including null, is sent as "ru". max_chars 5000
            // matches the body limit that parseResponse passes to cleanText.
            final byte[] bytes = registration.toJson().put("chat_id", previewTarget.chatId).put("message_id", previewTarget.messageId).put("chat_type", previewTarget.chatType).put("locale", !"en".equals(locale) ? "ru" : "en").put("max_chars", 5000).toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(ApiConfig.buildUrl("/push/installations/message-preview")).openConnection();
            connection.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx reply reaches parseResponse and becomes status
            // 7.
            connection.setInstanceFollowRedirects(false);
            // The connect timeout is 2 s and each read may wait 2.5 s. Either timeout raises
            // SocketTimeoutException, which is mapped to status 4 below.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2500);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setDoOutput(true);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(bytes);
            }
            return parseResponse(previewTarget, connection);
        } catch (SocketTimeoutException e) {
            return statusResult(4);
        } catch (IOException e) {
            return statusResult(6);
        } catch (Exception e) {
            // Turns JSON errors into a plain failure, including an unparsable 404 body that
            // parseResponse parses outside its own try.
            return failure();
        } finally {
            // Runs on every path, including the early returns inside parseResponse.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static boolean isJwtExpired(long nowMs, String token) {
        if (token == null) {
            return false;
        }
        try {
            String[] parts = token.split("\\.");
            if (parts.length != 3) {
                return false;
            }
            // Decodes the middle part as unpadded base64url JSON and reads exp in seconds. A
            // missing or zero exp counts as not expired. For example, exp 1700 becomes 1,700,000
            // ms, so nowMs 1,700,000 returns true.
            long exp = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8))
                    .optLong("exp", 0L);
            if (exp > 0L && exp * 1000L <= nowMs) {
                return true;
            }
        } catch (Exception e) {
            // An unreadable token is not treated as expired.
        }
        return false;
    }

    public static MessagePreviewResult parseResponse(final ChatMessageTarget previewTarget, final HttpURLConnection connection) throws IOException, JSONException {
        int responseCode = connection.getResponseCode();
        // 401 gives status 9 and 403 a blocked result with status 3. Any code other than 200 and
        // 404 gives status 7 before any body is read.
        if (responseCode == 401) {
            return statusResult(9);
        }
        if (responseCode == 403) {
            return new MessagePreviewResult(true, null, null);
        }
        if (responseCode != 200 && responseCode != 404) {
            return statusResult(7);
        }
        // Rejects a declared length above 32768 bytes early. An unknown length is reported as -1
        // and passes, leaving the loop below to enforce the cap.
        if (connection.getContentLengthLong() > 32768L) {
            return failure();
        }
        String text;
        // A 404 body comes from the error stream, which can be null, hence the null check.
        try (InputStream responseStream = responseCode == 200 ? connection.getInputStream() : connection.getErrorStream()) {
            if (responseStream == null) {
                return failure();
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // The whole read must finish within 3.5 s, regardless of the 2.5 s per-read timeout.
            // An interrupt, the deadline or going past 32768 bytes abandons the body. For example,
            // 32,000 buffered bytes plus a 1,024-byte read exceeds the cap.
            long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(3500L);
            while (true) {
                int read = responseStream.read(buffer);
                if (read == -1) {
                    break;
                }
                if (Thread.currentThread().isInterrupted()
                    || System.nanoTime() > deadlineNanos
                    || byteArrayOutputStream.size() + read > 32768) {
                    return failure();
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            text = new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
        }
        if (responseCode == 404) {
            // Only this exact server message marks the preview as unavailable, which is reported
            // as a blocked result. Any other 404 body is a failure.
            return "Message preview unavailable".equals(new JSONObject(text).opt("message")) ? new MessagePreviewResult(true, null, null) : failure();
        }
        try {
            if (text.length() > 32768) {
                return failure();
            }
            JSONObject response = new JSONObject(text);
            JSONObject data = response.optJSONObject("data");
            // The reply must have success exactly true and must echo the requested chat_id,
            // message_id and chat_type. A body for any other message is discarded.
            if (!Boolean.TRUE.equals(response.opt("success")) || data == null || !previewTarget.chatId.equals(data.opt("chat_id")) || !previewTarget.messageId.equals(data.opt("message_id")) || !previewTarget.chatType.equals(data.opt("chat_type"))) {
                return failure();
            }
            // The title is limited to 128 code points and the body to 5000. Both must pass
            // cleanText, or the whole result is a failure.
            String title = cleanText(128, data.opt("title"));
            String body = cleanText(5000, data.opt("body"));
            return title != null && body != null ? new MessagePreviewResult(false, title, body) : failure();
        } catch (Exception e) {
            return failure();
        }
    }

    /**
     * Status 2, via the three-argument constructor, because it is not blocked and title and body
     * are null.
     */
    public static MessagePreviewResult failure() {
        return new MessagePreviewResult(false, null, null);
    }

    /**
     * Unlike failure, this keeps the given status code. blocked is false and no content is set.
     */
    public static MessagePreviewResult statusResult(int status) {
        return new MessagePreviewResult(status, null, null, false);
    }

}
