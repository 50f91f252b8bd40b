/*
 * Rate-limits a single outstanding request. tryAcquire admits at most one request at a time and
 * spaces starts at least 10 s apart. onResponse must follow each admitted request to clear the
 * in-flight flag, and it pushes the next slot later on HTTP 429. Both methods are synchronized on
 * the instance.
 */
package online.norvador.app.plugins;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Allows one request in flight at a time, spaced at least 10 s apart,
 * and backs off according to Retry-After on HTTP 429.
 */
public final class RetryThrottle {
        public long nextAllowedAt;
        public boolean inFlight;

        public synchronized boolean tryAcquire(long nowMs) {
                if (inFlight || nowMs < nextAllowedAt) return false;
                inFlight = true;
                // The next slot is reserved at acquire time, so even a fast response still waits
                // out the 10 s.
                nextAllowedAt = nowMs + 10_000L;
                return true;
        }

        public synchronized void onResponse(int status, long nowMs, long serverTimeMs,
                        String retryAfter) {
                if (status == 429) {
                        // max keeps the later of the 10 s spacing and the server's delay.
                        nextAllowedAt = Math.max(nextAllowedAt,
                                        nowMs + parseRetryAfter(serverTimeMs, retryAfter));
                }
                inFlight = false;
        }

        /**
         * Returns a delay in ms; null, blank or unparseable input gives 15 minutes. Digit strings
         * are seconds clamped to 10 s through 24 h, so 5 gives 10_000 and 120 gives 120_000. An
         * HTTP date gives its distance from serverTimeMs, capped at 24 h and floored at 10 s, so a
         * past date yields 10 s.
         */
        public static long parseRetryAfter(long serverTimeMs, String raw) {
                if (raw == null || raw.trim().isEmpty()) return 15L * 60L * 1000L;
                String value = raw.trim();
                try {
                        if (value.matches("[0-9]+")) {
                                long seconds = Long.parseLong(value);
                                return Math.max(10L * 1000L,
                                                Math.min(seconds, 86_400L) * 1000L);
                        }
                        SimpleDateFormat http = new SimpleDateFormat(
                                        "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                        http.setLenient(false);
                        ParsePosition position = new ParsePosition(0);
                        Date date = http.parse(value, position);
                        // Any text left after the date makes the whole value count as unparseable.
                        if (date == null || position.getIndex() != value.length()) {
                                return 15L * 60L * 1000L;
                        }
                        long delay = Math.min(24L * 60L * 60L * 1000L,
                                        date.getTime() - serverTimeMs);
                        return Math.max(10L * 1000L, delay);
                } catch (NumberFormatException malformed) {
                        return 15L * 60L * 1000L;
                }
        }
}
