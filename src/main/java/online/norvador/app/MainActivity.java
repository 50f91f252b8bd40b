/*
 * Hosts the Capacitor web app. It registers the native plugins, then routes launch and relaunch
 * intents of two kinds. Call intents (warm-up, incoming, answer, decline, answered) are written to
 * the "NorvaDorCalls" prefs and forwarded to CallKitPlugin when an instance exists. A warm-up
 * start then sends the task to the back. Push-tap intents become a route through
 * extractPushNavigationTarget, are checked by sanitizeNavigationPath, and are then either fired at
 * the WebView as a window event or parked in a static field or the "NorvaDorApp" prefs until
 * onResume schedules them. Resume and pause flip the FCM service's foreground flag.
 */
package online.norvador.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import java.io.File;
import java.util.regex.Pattern;

import online.norvador.app.plugins.ActivityRecognitionPlugin;
import online.norvador.app.plugins.AudioSessionPlugin;
import online.norvador.app.plugins.BackgroundLocationPlugin;
import online.norvador.app.plugins.BackgroundLocationService;
import online.norvador.app.plugins.CallKitPlugin;
import online.norvador.app.plugins.CrashReportsPlugin;
import online.norvador.app.plugins.DeviceInfoPlugin;
import online.norvador.app.plugins.ExternalAppPlugin;
import online.norvador.app.plugins.FileDownloadPlugin;
import online.norvador.app.plugins.HapticsPlugin;
import online.norvador.app.plugins.NorvaDorFirebaseMessagingService;
import online.norvador.app.plugins.LocationDeliveryVaultPlugin;
import online.norvador.app.plugins.NativeLogPlugin;
import online.norvador.app.plugins.NativeNotificationsPlugin;
import online.norvador.app.plugins.NativeSensorsPlugin;
import online.norvador.app.plugins.NativeTTSPlugin;
import online.norvador.app.plugins.NetworkPlugin;
import online.norvador.app.plugins.PushTokenBridgePlugin;
import online.norvador.app.plugins.RemoteConfigPlugin;
import online.norvador.app.plugins.RuStoreUpdatePlugin;
import online.norvador.app.plugins.ScreenKeepAwakePlugin;
import online.norvador.app.plugins.SecureStoragePlugin;
import online.norvador.app.plugins.ShareTargetPlugin;
import online.norvador.app.plugins.SmartLocationPlugin;
import online.norvador.app.plugins.VoiceInputPlugin;
import online.norvador.app.plugins.WifiRttPlugin;

public class MainActivity extends BridgeActivity {
    
    /**
     * Set only in onCreate for a WARM_UP_FOR_CALL start, which makes onCreate persist the call and
     * move the task back without handling push taps. onNewIntent clears it when an answer action
     * arrives.
     */
    public boolean warmUpMode = false;
    /**
     * Set when onCreate receives CALL_ANSWERED, the same case that adds the lockscreen and
     * screen-on window flags.
     */
    public boolean callMode = false;
    /**
     * Anchored, so the whole path must be one of the four prefixes plus exactly one segment of 1
     * to 128 letters, digits, underscores or hyphens. For example "/chat/req_42" matches, but
     * "/chat/a/b", "/chat/" and "/chat/x?y=1" do not.
     */
    public static final Pattern CHAT_ROUTE_PATTERN =
            Pattern.compile("^/(?:chat|direct-chat|responses|user)/[A-Za-z0-9_-]{1,128}$");
    /**
     * Accepts only the single query form with a chat id. "/city-chats?chat=ab-1" matches;
     * "/city-chats" alone or with any extra parameter does not.
     */
    public static final Pattern CITY_CHAT_ROUTE_PATTERN =
            Pattern.compile("^/city-chats\\?chat=[A-Za-z0-9_-]{1,128}$");
    
    /**
     * On API 31 and 32 every CALL key event is consumed here, down and up alike, and only an
     * uncancelled key up tries to open the dialer. On other versions the event goes to the normal
     * dispatch.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // On API 31-32 the hardware CALL key is handled here: open the dialer on key up
        // and consume the event.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_CALL &&
            (Build.VERSION.SDK_INT == Build.VERSION_CODES.S ||
             Build.VERSION.SDK_INT == Build.VERSION_CODES.S_V2)) {
            // Acting on ACTION_UP only, and skipping canceled events, means one press opens the
            // dialer at most once.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                try {
                    startActivity(new Intent(Intent.ACTION_CALL_BUTTON).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return true;
                } catch (android.content.ActivityNotFoundException | SecurityException error) {
                    Log.w("MainActivity", "CALL key: no dialer available", error);
                }
            }
            // Reached for key down, canceled key up, and a failed dialer launch; returning true
            // keeps the CALL key from going any further on these versions.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Enable WebView debugging in development builds for remote inspection.
        // ApplicationInfo.FLAG_DEBUGGABLE is the proper way to detect dev builds.
        int debugFlag = android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        boolean isDebug = (getApplicationInfo().flags & debugFlag) != 0;
        // This is a static, process-wide WebView switch. Setting it here, before super.onCreate
        // builds the bridge WebView, covers that WebView from the start.
        WebView.setWebContentsDebuggingEnabled(isDebug);
        Log.i("MainActivity", "WebView debugging: " + isDebug);
        
        // Check if this is a warm-up start for an incoming call
        Intent intent = getIntent();
        // The constant-first equals tolerates a null action.
        if (intent != null && "WARM_UP_FOR_CALL".equals(intent.getAction())) {
            warmUpMode = true;
            Log.i("MainActivity", "🔥 Starting in WARM-UP mode for incoming call");
        }
        
        // Check if the call was already answered natively
        if (intent != null && "CALL_ANSWERED".equals(intent.getAction())) {
            callMode = true;
            Log.i("MainActivity", "📞 Starting in CALL mode - showing over lockscreen");
            
            Log.i("MainActivity", "📱 Setting up lockscreen flags for call mode");
            // setShowWhenLocked and setTurnScreenOn exist only from API 27. The window flags below
            // are added on every version, so older devices get the same lockscreen behaviour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            }

            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
            Log.i("MainActivity", "✅ Lockscreen flags set - call can proceed without unlock");
        }
        
        // Register custom plugins BEFORE super.onCreate()
        registerPlugin(RemoteConfigPlugin.class);
        // BridgeActivity builds its bridge in super.onCreate from the plugins registered so far. A
        // class registered after that call would not be part of that bridge.
        registerPlugin(BackgroundLocationPlugin.class);
        registerPlugin(CallKitPlugin.class);
        registerPlugin(AudioSessionPlugin.class);
        registerPlugin(SecureStoragePlugin.class);
        registerPlugin(LocationDeliveryVaultPlugin.class);
        registerPlugin(DeviceInfoPlugin.class);
        registerPlugin(HapticsPlugin.class);
        registerPlugin(WifiRttPlugin.class);
        registerPlugin(NativeSensorsPlugin.class);
        registerPlugin(ActivityRecognitionPlugin.class);
        registerPlugin(NativeTTSPlugin.class);
        registerPlugin(VoiceInputPlugin.class);
        registerPlugin(NetworkPlugin.class);
        registerPlugin(SmartLocationPlugin.class);
        registerPlugin(ScreenKeepAwakePlugin.class);
        registerPlugin(NativeNotificationsPlugin.class);
        registerPlugin(FileDownloadPlugin.class);
        registerPlugin(PushTokenBridgePlugin.class);
        registerPlugin(RuStoreUpdatePlugin.class);
        registerPlugin(ExternalAppPlugin.class);
        registerPlugin(CrashReportsPlugin.class);
        registerPlugin(ShareTargetPlugin.class);
        registerPlugin(NativeLogPlugin.class);
        
        // Creates the bridge and its WebView. The getBridge calls further down depend on this
        // having run first.
        super.onCreate(savedInstanceState);

        // Remove leftover biometric unlock preferences in the background
        Context appContext = getApplicationContext();
        // The file check runs on the calling thread, so a worker thread starts only when the prefs
        // file exists. The thread is a daemon, so it cannot keep the process alive.
        if (new File(appContext.getApplicationInfo().dataDir,
                "shared_prefs/biometric_unlock.xml").exists()) {
            Thread cleanupThread = new Thread(() -> appContext.deleteSharedPreferences("biometric_unlock"),
                    "norvador-biometric-cleanup");
            cleanupThread.setDaemon(true);
            cleanupThread.start();
        }
        // A null bundle means a fresh launch rather than a recreation. This keeps a share intent
        // from being received again when the activity is rebuilt.
        if (savedInstanceState == null) {
            ShareTargetPlugin.receive(getIntent());
        }

        // Disable WebView force-dark on Android 10-12L.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // setForceDark exists from API 29, which is why the version range starts at Q. The try
            // block keeps a WebView failure from aborting onCreate.
            try {
                Bridge bridge = getBridge();
                if (bridge != null && bridge.getWebView() != null) {
                    bridge.getWebView().getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
                    Log.i("MainActivity", "🌓 WebView force-dark disabled");
                }
            } catch (Exception e) {
                Log.w("MainActivity", "⚠️ Failed to disable WebView force-dark", e);
            }
        }
        
        Log.i("MainActivity", "✅ MainActivity created with custom plugins" + (warmUpMode ? " (WARM-UP)" : ""));
        
        // In warm-up mode push-tap handling is skipped entirely; only the call data is persisted
        // before the task goes to the back.
        if (warmUpMode) {
            // In warm-up mode, immediately write data to SharedPreferences
            // Do NOT wait for JavaScript to load
            handleCallIntent(intent);
            
            // Move to background after writing data
            moveTaskToBack(true);
            Log.i("MainActivity", "🔥 Warm-up complete, moved to background");
        } else {
            // Check if launched from push notification tap. A recreated activity already saved it.
            if (savedInstanceState == null && intent != null
                    && "PUSH_NOTIFICATION_TAP".equals(intent.getAction())) {
                Log.i("MainActivity", "📱 Cold start from push notification tap");
                // Returns a path that has already passed sanitizeNavigationPath, or null if there
                // is no target or the target was rejected.
                String navigationPath = extractPushNavigationTarget(intent);
                if (navigationPath != null) {
                    // Store for later when WebView is ready. The value is a path, not a push payload.
                    Log.i("MainActivity", "📱 Saving pending push navigation");
                    // A cold start has no WebView ready, so the path goes to prefs with a
                    // timestamp. onResume, which follows onCreate, reads it, clears it and
                    // dispatches it after 1000 ms if it is under 30 s old.
                    getSharedPreferences("NorvaDorApp", MODE_PRIVATE)
                        .edit()
                        .putString("pending_push_navigation", navigationPath)
                        .putLong("pending_push_time", System.currentTimeMillis())
                        .apply();
                }
            }
            
            // Normal startup or incoming call intent, handled once: not again on recreation
            if (savedInstanceState == null) handleCallIntent(getIntent());
        }
    }
    
    @Override
    public final void onDestroy() {
        Log.i("MainActivity", "🛑 MainActivity onDestroy");

        // Stop the notification-only location service together with the Activity.
        try {
            // A stopService call for a service that is not running does nothing and returns false.
            // The try block keeps any failure from skipping super.onDestroy.
            stopService(new Intent(this, BackgroundLocationService.class));
            Log.i("MainActivity", "✅ Notification-only location service stopped with its Activity owner");
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to stop BackgroundLocationService", e);
        }

        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent); // Важно: сохраняем новый intent
        // Runs for every new intent, not just share actions, matching the fresh-launch call in
        // onCreate.
        ShareTargetPlugin.receive(intent);

        String action = intent.getAction();
        Log.i("MainActivity", "📥 onNewIntent: action=" + action);

        // If activity is in warm-up mode and a call action arrives,
        // bring it to foreground by clearing warm-up flag
        if (("ANSWER_CALL".equals(action) || "CALL_ANSWERED".equals(action)) && warmUpMode) {
            Log.i("MainActivity", "📞 Call action received in warm-up mode - bringing to foreground");
            // Only the flag changes here; handleCallIntent at the end of this method still
            // persists and forwards the call action.
            warmUpMode = false;
        }

        // Handle push notification tap - navigate WebView to a validated route
        if ("PUSH_NOTIFICATION_TAP".equals(action)) {
            Log.i("MainActivity", "📱 Push notification tap received");
            // The result has already been checked by sanitizeNavigationPath, so it can go straight
            // to dispatch or to the static field.
            String navigationPath = extractPushNavigationTarget(intent);
            if (navigationPath != null) {
                Log.i("MainActivity", "📱 Push navigation resolved");
                
                try {
                    Bridge bridge = getBridge();
                    // post runs the dispatch on the WebView's UI thread, since onNewIntent may
                    // arrive before the page can react.
                    if (bridge != null && bridge.getWebView() != null) {
                        // WebView is ready - dispatch immediately on UI thread
                        bridge.getWebView().post(() -> dispatchPushNavigation(navigationPath));
                    } else {
                        // WebView not ready yet - save for later
                        Log.i("MainActivity", "📱 WebView not ready, saving for later");
                        // Picked up by the next onResume, which revalidates it and dispatches it
                        // after 500 ms. It does not expire the way the prefs copy does.
                        MainActivity.pendingNavigationPath = navigationPath;
                    }
                } catch (Exception e) {
                    Log.e("MainActivity", "❌ Failed to dispatch navigation event, saving for later", e);
                    MainActivity.pendingNavigationPath = navigationPath;
                }
            }
        }

        // Called for every new intent, including push taps and share intents. Actions outside the
        // call set fall through its switch and do nothing.
        handleCallIntent(intent);
    }
    
    /**
     * Only the call actions below, the warm-up start included, are acted on. A null intent or
     * action is ignored. The prefs hold a single pending slot, so each call action overwrites the
     * previous one.
     */
    public final void handleCallIntent(Intent intent) {
        if (intent == null) return;
        
        String action = intent.getAction();
        if (action == null) return;
        
        Log.i("MainActivity", "📥 Received intent: " + action);
        
        // Extract call data from intent
        String callId = intent.getStringExtra("call_id");
        // Missing extras come back as null, and the boolean defaults to false, so these values may
        // be stored and forwarded as null.
        String callerId = intent.getStringExtra("caller_id");
        String callerName = intent.getStringExtra("caller_name");
        String callType = intent.getStringExtra("call_type");
        boolean nativeAlreadyAccepted = intent.getBooleanExtra("native_already_accepted", false);
        
        Log.i("MainActivity", "📞 Call intent data received");
        
        // Handle different actions
        switch (action) {
            // Any other action, for example PUSH_NOTIFICATION_TAP, matches no case and leaves
            // prefs and the plugin untouched.
            case "WARM_UP_FOR_CALL":
            case "INCOMING_CALL":
            case "ANSWER_CALL":
            case "DECLINE_CALL":
            case "CALL_ANSWERED":
                // Always store the call action as pending so CallKitPlugin can pick it up later
                getSharedPreferences("NorvaDorCalls", MODE_PRIVATE)
                    .edit()
                    .putString("pending_action", action)
                    .putString("pending_call_id", callId)
                    .putString("pending_caller_id", callerId)
                    .putString("pending_caller_name", callerName)
                    .putString("pending_call_type", callType)
                    .putBoolean("pending_native_already_accepted", nativeAlreadyAccepted)
                    .putLong("pending_timestamp", System.currentTimeMillis())
                    .apply();
                // The prefs copy is written even when the plugin exists, so the call state is on
                // record whether or not the live event gets through. apply writes asynchronously.
                Log.i("MainActivity", "💾 Saved pending call action: " + action);
                
                // Forward via CallKitPlugin if possible
                CallKitPlugin plugin = CallKitPlugin.getInstance();
                // When there is no instance yet, the prefs entry written above is the only record
                // of this action.
                if (plugin != null) {
                    JSObject data = new JSObject();
                    data.put("action", action);
                    data.put("callId", callId);
                    data.put("callerId", callerId);
                    data.put("callerName", callerName);
                    data.put("callType", callType);
                    data.put("nativeAlreadyAccepted", nativeAlreadyAccepted);
                    plugin.notifyCallEvent("callAction", data);
                    Log.i("MainActivity", "📤 Sent call event to CallKitPlugin");
                } else {
                    Log.w("MainActivity", "⚠️ CallKitPlugin not ready yet, event saved to prefs");
                }
                break;
        }
    }
    
    // Store pending navigation for when WebView is ready
    public static String pendingNavigationPath = null;
    
    @Override
    public final void onResume() {
        // The static path takes priority. While it is set, any prefs entry stays in place and is
        // checked on a later resume.
        super.onResume();
        // Notify FCM service that app is in foreground
        NorvaDorFirebaseMessagingService.foreground = true;
        Log.i("NorvaDorFCM", "📱 App foreground: true");
        Log.i("MainActivity", "📱 App resumed - foreground mode ON");

        // Check for pending push navigation and schedule it with a delay
        if (pendingNavigationPath != null) {
            // The field is cleared before scheduling, so a later resume cannot dispatch the same
            // path twice. It is revalidated because any code can assign this public static field.
            String navigationPath = sanitizeNavigationPath(pendingNavigationPath);
            pendingNavigationPath = null;
            
            if (navigationPath != null) {
                // A 500 ms delay leaves time for the WebView after the activity comes back.
                // scheduleNavigation checks the path once more.
                scheduleNavigation(500, navigationPath);
            } else {
                Log.w("MainActivity", "⚠️ Pending push notification navigation target rejected");
            }
        } else {
            // Also check SharedPrefs for persisted navigation
            SharedPreferences prefs = getSharedPreferences("NorvaDorApp", MODE_PRIVATE);
            String persistedNavigation = prefs.getString("pending_push_navigation", null);
            long pendingTime = prefs.getLong("pending_push_time", 0);
            // A null stored value sanitizes to null, and the outer check below then skips the
            // whole block.
            String navigationPath = sanitizeNavigationPath(persistedNavigation);
            
            // The entry is removed whenever present, even if it turns out to be stale or rejected,
            // so a bad entry cannot stay around across resumes.
            if (persistedNavigation != null) {
                // Clear immediately to prevent duplicates
                prefs.edit()
                    .remove("pending_push_navigation")
                    .remove("pending_push_time")
                    .apply();
                
                if (navigationPath == null) {
                    Log.w("MainActivity", "⚠️ Stored push notification navigation target rejected");
                    return;
                }

                // Only use if less than 30 seconds old
                long age = System.currentTimeMillis() - pendingTime;
                // For example, saved at T and resumed at T+12000 gives age 12000, so the path is
                // dispatched after 1000 ms. At T+45000 it is dropped. A missing time (0) or a
                // negative age, as when the clock moved back, is also dropped.
                if (pendingTime > 0 && age < 30000 && age >= 0) {
                    Log.i("MainActivity", "📱 Found pending push navigation from SharedPrefs");
                    scheduleNavigation(1000, navigationPath);
                }
            }
        }
    }
    
    @Override
    public final void onPause() {
        // Cleared on every pause, so the FCM service sees foreground only between onResume and
        // onPause.
        super.onPause();
        // Notify FCM service that app is in background
        NorvaDorFirebaseMessagingService.foreground = false;
        Log.i("NorvaDorFCM", "📱 App foreground: false");
        Log.i("MainActivity", "📱 App paused - foreground mode OFF");
    }

    // Schedule navigation after a delay (WebView may not be ready immediately)
    public final void scheduleNavigation(int delayMs, String navigationPath) {
        // Revalidate at the route sink as defense-in-depth for SharedPreferences-restored paths.
        String verifiedPath = sanitizeNavigationPath(navigationPath);
        // Returns without scheduling when the path is rejected, so only checked paths reach the
        // posted task.
        if (verifiedPath == null) {
            Log.w("MainActivity", "⚠️ Delayed push notification navigation target rejected");
            return;
        }
        // Tied to the main looper, so the dispatch runs on the UI thread whichever thread calls
        // this. The posted task is never cancelled, even if the activity goes away.
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.postDelayed(() -> dispatchPushNavigation(verifiedPath), delayMs);
    }

    // Hand a validated route to the web app as a window event
    private void dispatchPushNavigation(String navigationPath) {
        Bridge bridge = getBridge();
        // With no bridge the navigation is dropped silently; it is not saved again.
        if (bridge == null) {
            return;
        }
        JSObject data = new JSObject();
        data.put("path", navigationPath);
        // The web app receives a window event named pushNotificationNavigation whose data is the
        // JSON object {"path": ...}.
        bridge.triggerWindowJSEvent("pushNotificationNavigation", data.toString());
    }

    public static String sanitizeNavigationPath(String candidate) {
        // Cheap structural checks come first: the path must be non-empty, at most 256 characters
        // and start with one slash, with no "//", backslash, percent escape or fragment. For
        // example "//evil" and "/map#x" return null.
        if (candidate == null || candidate.isEmpty() || candidate.length() > 256 ||
                !candidate.startsWith("/") || candidate.contains("//") || candidate.indexOf('\\') >= 0 ||
                candidate.indexOf('%') >= 0 || candidate.indexOf('#') >= 0) {
            return null;
        }
        for (int index = 0; index < candidate.length(); index++) {
            char value = candidate.charAt(index);
            // Rejects the C0 control characters 0x00 to 0x1f and DEL, so a newline or NUL embedded
            // in a path never passes.
            if (value <= 0x1f || value == 0x7f) {
                return null;
            }
        }
        // Anything outside these exact fixed routes must match one of the two patterns. So "/map"
        // passes, but "/map?tab=1" and "/profile/" return null.
        switch (candidate) {
            case "/":
            case "/dashboard":
            case "/map":
            case "/profile":
            case "/my-requests":
            case "/my-responses":
            case "/my-chats":
            case "/global-chat":
            case "/friends":
            case "/notifications":
                return candidate;
            default:
                if (CHAT_ROUTE_PATTERN.matcher(candidate).matches() ||
                        CITY_CHAT_ROUTE_PATTERN.matcher(candidate).matches()) {
                    return candidate;
                }
                return null;
        }
    }

    /**
     * Precedence: a non-empty "url" extra wins, then the mapping by "type", then "click_action".
     * Every outcome goes through sanitizeNavigationPath, so the result is null or a route from the
     * allowed set. The intent must not be null.
     */
    public static String extractPushNavigationTarget(Intent intent) {
        String explicitPath = intent.getStringExtra("url");
        String clickAction = intent.getStringExtra("click_action");
        String pushType = intent.getStringExtra("type");
        String requestId = intent.getStringExtra("request_id");
        String chatId = intent.getStringExtra("chat_id");
        String navigationPath = explicitPath != null && !explicitPath.isEmpty() ? explicitPath : null;
        if (navigationPath == null && pushType != null) {
            switch (pushType) {
                case "help_request_response":
                case "new_response":
                    // For example, type "new_response" with request_id "r7" gives "/responses/r7";
                    // with no id it falls back to "/my-requests". An id with characters outside
                    // the pattern set, such as "r 7", makes sanitizing return null.
                    navigationPath = requestId != null && !requestId.isEmpty()
                            ? "/responses/" + requestId
                            : "/my-requests";
                    break;
                case "help_request_accepted":
                case "response_accepted":
                    // When neither id is present the path stays null, and the method returns null
                    // without falling back to click_action.
                    if (requestId != null && !requestId.isEmpty()) {
                        navigationPath = "/chat/" + requestId;
                    } else if (chatId != null && !chatId.isEmpty()) {
                        navigationPath = "/direct-chat/" + chatId;
                    }
                    break;
                case "new_message":
                    if (requestId != null && !requestId.isEmpty()) {
                        navigationPath = "/chat/" + requestId;
                    } else if (chatId != null && !chatId.isEmpty()) {
                        navigationPath = "/direct-chat/" + chatId;
                    }
                    break;
                // A new request with no id leads to the map rather than to a responses list.
                case "help_request_new":
                case "new_request":
                    navigationPath = requestId != null && !requestId.isEmpty()
                            ? "/responses/" + requestId
                            : "/map";
                    break;
                case "friend_request":
                case "friend_accepted":
                    navigationPath = "/friends";
                    break;
                case "help_request_completed":
                    navigationPath = "/my-requests";
                    break;
                case "help_request_cancelled":
                case "rating_request":
                    navigationPath = "/my-requests";
                    break;
                case "rating_received":
                    navigationPath = "/profile";
                    break;
                default:
                    Log.w("MainActivity", "⚠️ Unknown push type");
                    // An unrecognised type still gets a route if click_action holds one that
                    // passes sanitizing.
                    navigationPath = clickAction;
                    break;
            }
        } else if (navigationPath == null) {
            navigationPath = clickAction;
        }
        String sanitizedPath = sanitizeNavigationPath(navigationPath);
        // Logs only when some target was proposed and rejected; having no target at all returns
        // null without a warning.
        if (navigationPath != null && sanitizedPath == null) {
            Log.w("MainActivity", "⚠️ Push notification navigation target rejected");
        }
        return sanitizedPath;
    }
}
