package online.norvador.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.TelecomManager;
import android.view.View;
import org.robolectric.RuntimeEnvironment;
import apiserver.ApiStandIn;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.google.firebase.messaging.RemoteMessage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import online.norvador.app.testing.PageBridge;
import online.norvador.app.MainActivity;
import online.norvador.app.testing.StandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * The start: runs the app as Android would under Robolectric, its host here (Application from
 * the manifest, MainActivity through the activity controller with the launcher intent), with the
 * API stand-in behind APP_API_BASE_URL, and plays only the page's and the platform's part for
 * the lines of a script (-Dstart.script=FILE; "-" reads standard input):
 *   call PLUGIN METHOD JSON      posted to androidBridge as native-bridge.js posts it
 *   listen PLUGIN EVENT          the page's addListener for a plugin event (returns once registered)
 *   intent ACTION [MIME] JSON    a new intent to MainActivity
 *   push JSON                    a RemoteMessage with that data to the FirebaseMessagingService
 *   token TOKEN                  a new token to the FirebaseMessagingService
 *   broadcast ACTION JSON        a notification action (its PendingIntent, JSON also as its
 *                                RemoteInput results), else a broadcast
 *   tap ID                       a tap on posted notification ID (its content intent)
 *   click VIEW_ID_NAME           a click on that view of the foreground activity
 *   grant | deny                 the user's answer to the pending permission request
 *   dialog positive|negative     that button of the dialog showing
 *   background | foreground      the activity in front leaves the foreground or comes back
 *   idle MS                      MS pass on every clock; due handlers and work run
 * "${now}" in a line is replaced by the current time in ms (a push's "timestamp", for example),
 * "${api}" by the API stand-in's base URL.
 * After each line it prints one JSON line per result, event, notification posted or cancelled,
 * component started, broadcast sent and stand-in request. Not a test: run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceSensors.PendingRanging.class, DeviceSensors.PlayServices.class})
public class AppStart {
    private final ConcurrentLinkedQueue<ApiStandIn.Request> requests = new ConcurrentLinkedQueue<>();
    private final Map<String, String> listeners = new HashMap<>();
    private final Map<String, String> calls = new HashMap<>();
    private final Map<String, String> keptCalls = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, String> notifications = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final DeviceSensors sensors = new DeviceSensors();   // location, sensors, Wi-Fi RTT, transitions
    private final DeviceMedia media = new DeviceMedia();         // speech, audio devices, network
    private ActivityController<? extends BridgeActivity> main;
    private PageBridge page;
    private String apiBaseUrl;
    private int scriptsSeen;
    private int broadcastsSeen;
    private int callsPlaced;
    private int startIds;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("start.script", "-");
        String seed = System.getProperty("start.seed");
        ApiStandIn api = StandIn.reset(seed == null ? new JSONObject()
                : new JSONObject(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8)));
        api.onRequest(requests::add);
        apiBaseUrl = api.baseUrl();
        PageBridge.installWebViewPackage();
        if (Boolean.getBoolean("start.log")) {
            ShadowLog.stream = System.err;   // -Dstart.log=true: the app's log lines on stderr
        }
        start();
        print(new JSONObject().put("type", "started").put("activity", main.get().getClass().getName())
                .put("api", api.baseUrl()));
        drain();
        BufferedReader in = "-".equals(script)
                ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                : Files.newBufferedReader(Paths.get(script), StandardCharsets.UTF_8);
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            print(new JSONObject().put("type", "line").put("line", line));
            try {
                perform(line);
            } catch (Exception | AssertionError e) {
                print(new JSONObject().put("type", "failed").put("error", String.valueOf(e)));
            }
            drain();
        }
        main.pause().stop().destroy();
    }

    private void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Class<MainActivity> activity = MainActivity.class;
        launcher.setClassName(RuntimeEnvironment.getApplication(), activity.getName());
        // The app runs in its default process, named after the package as Android names it, where
        // WorkManager runs the work it enqueues.
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        ShadowApplication.setProcessName(app.getPackageName());
        sensors.prepare();
        media.prepare();
        // Android creates the manifest's content providers (Firebase, androidx.startup's WorkManager
        // initializer) before the activity; Robolectric does not, so the start does.
        for (ProviderInfo provider : RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        main = Robolectric.buildActivity(activity, launcher).setup();
        activities.add(main);
        Bridge bridge = main.get().getBridge();
        page = new PageBridge(bridge);
    }

    private void perform(String line) throws Exception {
        // ${now}: the current wall-clock time in ms, as a sender stamps it (e.g. a push's timestamp)
        line = line.replace("${now}", String.valueOf(System.currentTimeMillis())).replace("${api}", apiBaseUrl);
        String[] parts = line.split("\\s+", 4);
        Application app = RuntimeEnvironment.getApplication();
        switch (parts[0]) {
            case "call": {
                JSONObject options = parts.length > 3 ? new JSONObject(parts[3]) : new JSONObject();
                String callbackId = page.post(parts[1], parts[2], options);
                calls.put(callbackId, parts[1] + "." + parts[2]);
                // The page does not block: an answer that needs time to pass (a timeout, a fix)
                // is printed after a later line, e.g. "idle".
                long deadline = System.currentTimeMillis() + 3000;
                while (System.currentTimeMillis() < deadline && calls.containsKey(callbackId)) {
                    shadowOf(Looper.getMainLooper()).idle();
                    printAnswers();
                    Thread.sleep(5);
                }
                break;
            }
            case "listen":
                listeners.put(page.listen(parts[1], parts[2]), parts[1] + "." + parts[2]);
                break;
            case "intent": {
                String[] rest = line.split("\\s+", 3);
                Intent intent = new Intent(rest[1]).setClassName(app, main.get().getClass().getName());
                String json = rest.length > 2 ? rest[2] : "{}";
                if (!json.startsWith("{")) {   // an optional MIME type before the extras
                    String[] typed = json.split("\\s+", 2);
                    intent.setType(typed[0]);
                    json = typed.length > 1 ? typed[1] : "{}";
                }
                putExtras(intent, new JSONObject(json));
                main.newIntent(intent);
                break;
            }
            case "push": {
                JSONObject data = new JSONObject(line.substring(4).trim());
                Bundle bundle = new Bundle();
                for (Iterator<String> it = data.keys(); it.hasNext(); ) {
                    String key = it.next();
                    bundle.putString(key, data.getString(key));
                }
                bundle.putString("google.message_id", "start-" + SystemClock.uptimeMillis());
                toMessagingService("onMessageReceived", RemoteMessage.class, new RemoteMessage(bundle));
                break;
            }
            case "token":
                toMessagingService("onNewToken", String.class, parts[1]);
                break;
            case "broadcast": {
                String[] rest = line.split("\\s+", 3);
                JSONObject extras = rest.length > 2 ? new JSONObject(rest[2]) : new JSONObject();
                Intent fillIn = new Intent();
                putExtras(fillIn, extras);
                PendingIntent action = notificationAction(rest[1]);
                RemoteInput[] inputs = remoteInputs(action);
                if (inputs != null) {
                    // what the user typed into the notification: the JSON's values as the RemoteInput's results
                    Bundle results = new Bundle();
                    for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
                        String key = it.next();
                        results.putCharSequence(key, extras.getString(key));
                    }
                    RemoteInput.addResultsToIntent(inputs, fillIn, results);
                }
                if (action != null) {
                    action.send(app, 0, fillIn);
                } else {
                    Intent intent = new Intent(rest[1]).setPackage(app.getPackageName());
                    putExtras(intent, extras);
                    app.sendBroadcast(intent);
                }
                break;
            }
            case "click": {
                Activity foreground = front().get();
                View view = foreground.findViewById(foreground.getResources()
                        .getIdentifier(parts[1], "id", foreground.getPackageName()));
                if (view == null) throw new IllegalArgumentException("no view " + parts[1]);
                view.performClick();
                break;
            }
            case "tap": {
                // a tap on posted notification ID: its content intent, and it goes if it auto-cancels
                for (StatusBarNotification sbn : manager().getActiveNotifications()) {
                    Notification n = sbn.getNotification();
                    if (sbn.getId() != Integer.parseInt(parts[1]) || n.contentIntent == null) continue;
                    n.contentIntent.send();
                    if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) manager().cancel(sbn.getTag(), sbn.getId());
                    return;
                }
                throw new IllegalArgumentException("no notification " + parts[1] + " with a content intent");
            }
            case "grant":
            case "deny":
                answerPermissionRequest("grant".equals(parts[0]));
                break;
            case "dialog": {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (dialog == null || !dialog.isShowing()) throw new IllegalStateException("no dialog showing");
                dialog.getButton("positive".equals(parts[1]) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE)
                        .performClick();
                break;
            }
            case "background":
                // as after Home: the activity in front is paused and stopped
                front().userLeaving().pause().stop();
                break;
            case "foreground":
                front().restart().resume();
                break;
            case "idle": {
                // MS pass on every clock the app reads: the loopers' clock and the wall clock of its threads
                for (long left = Long.parseLong(parts[1]), step; left > 0; left -= step) {
                    step = Math.min(left, 50);
                    Thread.sleep(step);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
                }
                break;
            }
            default:
                if (!sensors.perform(line) && !media.perform(line)) {
                    throw new IllegalArgumentException("unknown command " + parts[0]);
                }
        }
    }

    /** The activity in front: the last one started that has not finished. */
    private ActivityController<? extends Activity> front() {
        for (int i = activities.size() - 1; i > 0; i--) {
            if (!activities.get(i).get().isFinishing()) return activities.get(i);
        }
        return activities.get(0);
    }

    /** Delivers to the app's FirebaseMessagingService as Firebase does: off the main thread. */
    private static void toMessagingService(String method, Class<?> type, Object argument) throws Exception {
        Class<? extends Service> cls = Class.forName(
                "online.norvador.app.plugins.NorvaDorFirebaseMessagingService").asSubclass(Service.class);
        Service service = Robolectric.buildService(cls).create().get();
        Thread delivery = new Thread(() -> {
            try {
                cls.getMethod(method, type).invoke(service, argument);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        delivery.start();
        while (delivery.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            delivery.join(10);
        }
    }

    /** The user answers the system's permission dialog for every permission the pending request asks. */
    private void answerPermissionRequest(boolean grant) {
        for (ActivityController<? extends Activity> controller : activities) {
            ShadowActivity activity = shadowOf(controller.get());
            for (ShadowActivity.IntentForResult request; (request = activity.getNextStartedActivityForResult()) != null; ) {
                String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                if (names == null) continue;
                if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(names);
                int[] results = new int[names.length];
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                activity.receiveResult(request.intent, Activity.RESULT_OK,
                        new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
                return;
            }
        }
        throw new IllegalStateException("no permission request pending");
    }

    /** The RemoteInputs of the posted notification action that sends this PendingIntent, or null. */
    private static RemoteInput[] remoteInputs(PendingIntent intent) {
        for (StatusBarNotification sbn : manager().getActiveNotifications()) {
            Notification.Action[] actions = sbn.getNotification().actions;
            if (actions != null) for (Notification.Action a : actions) {
                if (a.actionIntent.equals(intent)) return a.getRemoteInputs();
            }
        }
        return null;
    }

    /** The PendingIntent of a posted notification's action (or content) whose intent has this action. */
    private PendingIntent notificationAction(String action) {
        for (StatusBarNotification sbn : manager().getActiveNotifications()) {
            Notification n = sbn.getNotification();
            List<PendingIntent> intents = new ArrayList<>();
            if (n.actions != null) for (Notification.Action a : n.actions) intents.add(a.actionIntent);
            intents.add(n.contentIntent);
            intents.add(n.fullScreenIntent);
            for (PendingIntent pi : intents) {
                if (pi != null && action.equals(shadowOf(pi).getSavedIntent().getAction())) return pi;
            }
        }
        return null;
    }

    /** Prints the page's answers to calls it made (each once) and the events its listeners got. */
    private void printAnswers() throws Exception {
        List<String> scripts = PageBridge.scripts();
        for (; scriptsSeen < scripts.size(); scriptsSeen++) {
            String js = scripts.get(scriptsSeen);
            JSONObject answer = PageBridge.fromNative(js);
            String callbackId = answer == null ? null : answer.optString("callbackId");
            if (answer != null && (calls.containsKey(callbackId) || keptCalls.containsKey(callbackId))) {
                // a kept-alive call (e.g. tracking) answers again and again
                String name = calls.containsKey(callbackId) ? calls.remove(callbackId) : keptCalls.get(callbackId);
                if (answer.optBoolean("save")) keptCalls.put(callbackId, name);
                String[] call = name.split("\\.", 2);
                boolean success = answer.optBoolean("success");
                print(new JSONObject().put("type", "result").put("plugin", call[0]).put("method", call[1])
                        .put("success", success).put(success ? "data" : "error", answer.opt(success ? "data" : "error")));
            } else if (answer != null && listeners.containsKey(callbackId)) {
                print(new JSONObject().put("type", "event").put("event", listeners.get(callbackId))
                        .put("data", answer.opt("data")));
            } else if (js.startsWith("window.Capacitor.triggerEvent(")) {
                print(new JSONObject().put("type", "event").put("script", js));
            }
        }
    }

    /** Runs what Android would run next and prints what happened since the last line. */
    private void drain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean started = false;
            for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; started = true) {
                print(component("activity", intent));
                launch(intent);
            }
            for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; started = true) {
                print(component("service", intent));
                // A running service gets the new start; otherwise it is created first.
                service(intent).withIntent(intent).startCommand(0, ++startIds);
            }
            // Telecom's part: a placed call goes to the ConnectionService of the self-managed account
            // it names, which creates the outgoing connection.
            List<ShadowTelecomManager.OutgoingCallRecord> placed =
                    shadowOf(app.getSystemService(TelecomManager.class)).getAllOutgoingCalls();
            for (; callsPlaced < placed.size(); callsPlaced++, started = true) {
                ShadowTelecomManager.OutgoingCallRecord call = placed.get(callsPlaced);
                if (call.phoneAccount == null) continue;
                Intent bind = new Intent(ConnectionService.SERVICE_INTERFACE)
                        .setComponent(call.phoneAccount.getComponentName()).putExtras(call.extras);
                print(component("service", bind));
                ((ConnectionService) service(bind).get()).onCreateOutgoingConnection(call.phoneAccount,
                        new ConnectionRequest(call.phoneAccount, call.address, call.extras));
            }
            // Services the app stopped, or that stopped themselves, are destroyed as Android does.
            for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; started = true) {
                stopService(intent.getComponent().getClassName());
            }
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    stopService(name);
                    started = true;
                }
            }
            if (!started) break;
        }
        List<Intent> broadcasts = shadowApp.getBroadcastIntents();
        for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
            print(component("broadcast", broadcasts.get(broadcastsSeen)));
        }
        for (ApiStandIn.Request r; (r = requests.poll()) != null; ) {
            print(new JSONObject().put("type", "request").put("method", r.method).put("path", r.path)
                    .put("query", r.query).put("body", r.body).put("status", r.status));
        }
        printAnswers();
        Map<String, String> now = new HashMap<>();
        for (StatusBarNotification sbn : manager().getActiveNotifications()) {
            Notification n = sbn.getNotification();
            JSONArray actions = new JSONArray();
            if (n.actions != null) for (Notification.Action a : n.actions) actions.put(String.valueOf(a.title));
            JSONObject json = new JSONObject().put("type", "notification").put("id", sbn.getId())
                    .put("tag", sbn.getTag()).put("channel", n.getChannelId())
                    .put("title", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    .put("text", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                    .put("fullScreen", n.fullScreenIntent != null).put("actions", actions);
            now.put(sbn.getTag() + "#" + sbn.getId(), json.toString());
        }
        for (Map.Entry<String, String> e : now.entrySet()) {
            if (!e.getValue().equals(notifications.get(e.getKey()))) {
                print(new JSONObject(e.getValue()).put("action", "posted"));
            }
        }
        for (String key : notifications.keySet()) {
            if (!now.containsKey(key)) {
                print(new JSONObject().put("type", "notification").put("action", "cancelled").put("key", key));
            }
        }
        notifications.clear();
        notifications.putAll(now);
    }

    /** The running instance of the intent's service, created first when none runs (one per class, as Android keeps them). */
    private ServiceController<? extends Service> service(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, service);
        }
        return service;
    }

    private void stopService(String name) throws Exception {
        ServiceController<? extends Service> service = services.remove(name);
        if (service == null) return;
        service.destroy();
        print(new JSONObject().put("type", "stopped").put("kind", "service").put("component", name));
    }

    /** Starts an activity the app asked for, as Android would (MainActivity gets onNewIntent). */
    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        if (intent.getComponent() == null) return;
        String name = intent.getComponent().getClassName();
        if (name.equals(main.get().getClass().getName())) {
            main.newIntent(intent);
            return;
        }
        if (!name.startsWith(RuntimeEnvironment.getApplication().getPackageName())) return;
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        activities.add(Robolectric.buildActivity(cls, intent).setup());
    }

    private static JSONObject component(String kind, Intent intent) throws Exception {
        JSONObject extras = new JSONObject();
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                extras.put(key, value instanceof String[] ? new JSONArray(value) : String.valueOf(value));
            }
        }
        return new JSONObject().put("type", "broadcast".equals(kind) ? "broadcast" : "started").put("kind", kind)
                .put("component", intent.getComponent() == null ? null : intent.getComponent().getClassName())
                .put("action", intent.getAction()).put("data", intent.getDataString()).put("extras", extras);
    }

    private static void putExtras(Intent intent, JSONObject extras) throws Exception {
        for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = extras.get(key);
            if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
            else if (value instanceof Integer) intent.putExtra(key, (Integer) value);
            else if (value instanceof Long) intent.putExtra(key, (Long) value);
            else intent.putExtra(key, String.valueOf(value));
        }
    }

    private static NotificationManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    static void print(JSONObject json) {
        System.out.println(json);
        System.out.flush();
    }
}
