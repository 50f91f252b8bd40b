/*
 * Forwards log messages from the web layer to Android logcat under the tag JSLog. The app's
 * debuggable flag is read on every call. When the app is not debuggable, the message text is never
 * written: error and warn levels log a fixed placeholder, and every other level logs nothing. When
 * it is debuggable, the message is either replaced whole or run through a chain of regex
 * replacements from SensitiveDataPatterns, then capped in length, then logged at the requested
 * level. Each path resolves the call so the JavaScript promise settles.
 */
package online.norvador.app.plugins;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import app.callui.SensitiveDataPatterns;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeLog")
public class NativeLogPlugin extends Plugin {
    private static final String TAG = "JSLog";
    @PluginMethod
    public void log(PluginCall call) {
        String message = call.getString("message", "");
        String level = call.getString("level", "info");
        // FLAG_DEBUGGABLE reflects the manifest's debuggable setting. It is checked on each call
        // rather than cached, which is cheap because it is a bitmask test.
        boolean isDebugBuild = (getContext().getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // In this branch, info, debug and unknown levels are dropped silently, but the call is
        // still resolved.
        if (!isDebugBuild) {
            if ("error".equals(level)) {
                Log.e(TAG, "Web layer reported an error (details suppressed)");
            } else if ("warn".equals(level)) {
                Log.w(TAG, "Web layer reported a warning (details suppressed)");
            }
            call.resolve();
            return;
        }
        // A null or empty message falls through and is logged as an empty string at the requested
        // level.
        String cleanMessage = "";
        if (message != null && !message.isEmpty()) {
            // A single sdpSession match anywhere in the message replaces the entire text. Partial
            // redaction is not attempted for that case.
            if (SensitiveDataPatterns.sdpSession.matcher(message).find()) {
                cleanMessage = "[WEBRTC_SESSION_REDACTED]";
            } else {
                // Each replacement runs on the previous step's output, so an earlier replacement
                // can remove text that a later pattern would otherwise match. Reordering these
                // steps can change the result.
                cleanMessage = SensitiveDataPatterns.iceCandidate.matcher(message)
                        .replaceAll("[ICE_CANDIDATE_REDACTED]");
                // "$1" writes back capture group 1 in front of the placeholder. In the quoted
                // variants below, "$1$2[REDACTED]$2" also writes group 2 on both sides of the
                // placeholder.
                cleanMessage = SensitiveDataPatterns.bearerToken.matcher(cleanMessage)
                        .replaceAll("$1[REDACTED]");
                cleanMessage = SensitiveDataPatterns.quotedTokenAssignment.matcher(cleanMessage)
                        .replaceAll("$1$2[REDACTED]$2");
                cleanMessage = SensitiveDataPatterns.tokenAssignment.matcher(cleanMessage)
                        .replaceAll("$1[REDACTED]");
                cleanMessage = SensitiveDataPatterns.jwt.matcher(cleanMessage)
                        .replaceAll("[REDACTED]");
                cleanMessage = SensitiveDataPatterns.quotedCellIdAssignment.matcher(cleanMessage)
                        .replaceAll("$1$2[REDACTED]$2");
                cleanMessage = SensitiveDataPatterns.cellIdAssignment.matcher(cleanMessage)
                        .replaceAll("$1[REDACTED]");
                cleanMessage = SensitiveDataPatterns.latLonAssignment.matcher(cleanMessage)
                        .replaceAll("$1[REDACTED]");
                cleanMessage = SensitiveDataPatterns.coordinatePair.matcher(cleanMessage)
                        .replaceAll("[COORDINATES_REDACTED]");
                cleanMessage = SensitiveDataPatterns.macAddress.matcher(cleanMessage)
                        .replaceAll("[REDACTED]");
                cleanMessage = SensitiveDataPatterns.email.matcher(cleanMessage)
                        .replaceAll("[REDACTED]");
                cleanMessage = SensitiveDataPatterns.phoneNumber.matcher(cleanMessage)
                        .replaceAll("[REDACTED]");
                cleanMessage = SensitiveDataPatterns.ipv4Address.matcher(cleanMessage)
                        .replaceAll("[REDACTED]");
                cleanMessage = SensitiveDataPatterns.longOpaqueToken.matcher(cleanMessage)
                        .replaceAll("[REDACTED]");
                // The cap is applied after redaction, so it measures the redacted text. For
                // example, 2500 characters become the first 2000 plus " [TRUNCATED]", which is
                // 2012 characters in all.
                if (cleanMessage.length() > 2000) {
                    cleanMessage = cleanMessage.substring(0, 2000) + " [TRUNCATED]";
                }
            }
        }
        // Any level other than error, warn or debug, including the default "info", is logged with
        // Log.i.
        switch (level) {
            case "error":
                Log.e(TAG, cleanMessage);
                break;
            case "warn":
                Log.w(TAG, cleanMessage);
                break;
            case "debug":
                Log.d(TAG, cleanMessage);
                break;
            default:
                Log.i(TAG, cleanMessage);
                break;
        }

        call.resolve();
    }
}
