/*
 * Serves the page's location requests, both a one-shot position and a continuous tracking stream.
 * Each one-shot request is keyed by a strictly increasing timestamp and races a fix or failure
 * against a timeout, with two maps holding the request and its pending result until one path
 * completes the call. Tracking saves the call, starts GPS updates, GNSS measurement callbacks and
 * a GPS watchdog, and a one-second tick publishes the newest satellite fix, or a network fix only
 * while GPS is lost. requestId and requestStamp tag each tracking run, and the static entry points
 * used by helper classes drop anything stamped with an older run. Platform fixes are turned into
 * LocationEvents by toEvent, which classifies the source, attaches GNSS evidence and scores the
 * fix with the spoof detector.
 */
package online.norvador.app.plugins;

import android.Manifest;
import android.content.Context;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationListenerCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.location.LocationRequestCompat;

import app.color.TaskRunnable;
import app.dispatch.TaskDispatcher;
import app.location.GeolocationResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Smart location: one-shot positions and tracking from Play services' fused provider (the
 * platform's LocationManager where Play services are missing), GNSS measurement evidence, network
 * fixes as fallback while GPS is lost, and spoof scoring through LocationSpoofDetector. Fixes
 * reach the page as LocationEvent payloads; GPS availability changes as "availabilityChanged".
 * State is touched on the main thread.
 */
@CapacitorPlugin(
    name = "SmartLocation",
    permissions = {
        @Permission(
            alias = "location",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
        )
    }
)
public class SmartLocationPlugin extends Plugin {
    private static final String TAG = "SmartLocation";
    // Tracking cadence: the interval asked of the providers and of the delivery tick.
    private static final long UPDATE_INTERVAL_MS = 1000L;
    // Used both as the delay of the one-shot timeout task and as the duration handed to the fused
    // getCurrentLocation request, so the provider and the timeout give up at about the same point.
    private static final long POSITION_TIMEOUT_MS = 15000L;
    // Without a GNSS fix for this long, GPS counts as lost.
    private static final long GPS_FIX_TIMEOUT_MS = 10000L;
    // Largest age in milliseconds for an accepted GNSS fix and for a saved sample; a negative age
    // is refused as well.
    private static final long MAX_FIX_AGE_MS = 10000L;
    // Accuracy radius in metres above which isAcceptedGnssFix refuses a satellite fix.
    private static final float MAX_GNSS_ACCURACY_M = 50f;
    // How long constellation evidence stays valid in isGnssVerified, measured on the wall clock
    // from the last event that saw enough satellites.
    private static final long GNSS_EVIDENCE_MAX_AGE_MS = 10000L;
    // Distinct satellites with a usable signal that one measurement event needs to count as
    // constellation evidence.
    private static final int MIN_GNSS_SATELLITES = 4;
    // Carrier-to-noise density threshold in dB-Hz; weaker measurements are not counted as
    // satellites.
    private static final double MIN_CN0_DBHZ = 20.0;

    // Plugin methods and lifecycle hooks post their work here, so the request maps and tracking
    // fields change on the main looper.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LocationSpoofDetector spoofDetector = new LocationSpoofDetector();
    private final LocationSourceManager sourceManager = new LocationSourceManager();
    // One-shot requests by their timestamp key; an entry is removed when its request completes.
    private final Map<Long, OnceResultCallback> positionRequests = new HashMap<>();
    // Result waiting for a request's completion: a one-element list holding the event or the
    // exception, looked up by completeOnce.
    private final Map<OnceResultCallback, List<Object>> positionResults = new HashMap<>();
    private LocationManager locationManager;
    private FusedLocationProviderClient fusedClient;
    // Last key handed to a one-shot request, kept so keys only increase.
    private long lastRequestTime;

    // Tracking: the saved call, the request it runs under, and the newest fixes of each kind.
    private String trackingCallbackId;
    // Bumped on each begin and end of tracking, so callbacks built for an earlier run fail
    // isCurrentRequest.
    private long requestId;
    // Elapsed-realtime stamp of the current run; ticks, routed events and request results carrying
    // another stamp are dropped.
    private long requestStamp;
    private SmartLocationCallback locationCallback;
    private LocationListenerCompat gpsListener;
    private LocationListenerCompat fallbackListener;
    private DeferredActionRunner gpsWatchdog;
    // One-element holders shared by reference with the tick task: handlers write the newest fix
    // into slot 0 and the tick takes and clears it. beginTracking replaces both arrays so each run
    // starts with empty slots.
    private LocationEvent[] primaryFix = new LocationEvent[1];
    private LocationEvent[] fallbackFix = new LocationEvent[1];
    // Newest network fix, passed to the spoof detector as radio reference; the tick's clearing of
    // the slot does not touch it, and beginTracking does not reset it.
    private LocationEvent lastRadioEvent;
    // A declined disclosure keeps tracking to the foreground: providers pause while the app is away.
    private boolean backgroundAllowed;
    // Set while handleOnPause has stopped the providers; handleOnResume restarts them only when it
    // is set.
    private boolean trackingPaused;
    // Written from SmartLocationCallback and the watchdog; false means GPS is lost, the only state
    // in which the tick may publish a fallback fix.
    private volatile boolean gpsAvailable;
    // Wall-clock time of the last GPS fix, which the watchdog compares with its timeout.
    private volatile long lastGpsFixTime;

    // GNSS measurement evidence of the current tracking request.
    private GnssMeasurementsCallback gnssCallback;
    // gnssSessionId is the requestId at registration and gnssSessionVersion grows with every
    // registration, so a measurement callback from an earlier registration, even within one run,
    // fails isGnssSessionCurrent.
    private long gnssSessionId;
    private long gnssSessionVersion;
    // Distinct satellites above the signal threshold in the latest measurement event.
    private int satellitesUsed;
    // Wall-clock time of the latest event with enough satellites; 0 means none since the last
    // registration.
    private long constellationEvidenceTimestamp;

    @Override
    public void load() {
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // Both clients are obtained once here; currentLocation and startGpsUpdates branch on
        // whether fusedClient is null.
        if (hasPlayServices()) {
            fusedClient = LocationServices.getFusedLocationProviderClient(getContext());
        }
        Log.i(TAG, "\u2705 SmartLocationPlugin loaded ("
            + (fusedClient != null ? "fused provider" : "platform LocationManager") + ")");
    }

    private boolean hasPlayServices() {
        try {
            // Any result other than SUCCESS, such as an update being required, sends the plugin to
            // the platform LocationManager.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext())
                == ConnectionResult.SUCCESS;
        } catch (RuntimeException e) {
            // A build without the Play services version meta-data cannot use them either.
            return false;
        }
    }

    /** Public so that SmartLocationCallback, which is no subclass, can emit "availabilityChanged". */
    @Override
    public void notifyListeners(String eventName, JSObject data) {
        super.notifyListeners(eventName, data);
    }

    @Override
    protected void handleOnPause() {
        mainHandler.post(() -> {
            // Nothing is paused without tracking, when background tracking is allowed, or when
            // already paused.
            if (trackingCallbackId == null || backgroundAllowed || trackingPaused) return;
            // Providers stop but the call stays saved and trackingCallbackId stays set, so resume
            // restarts them under the same run.
            stopProviders();
            trackingPaused = true;
            Log.i(TAG, "\u23f8\ufe0f Tracking paused in the background (disclosure not accepted)");
        });
    }

    @Override
    protected void handleOnResume() {
        mainHandler.post(() -> {
            // A call released in the meantime leaves nothing to resume or check again.
            PluginCall saved = trackingCallbackId == null ? null : getBridge().getSavedCall(trackingCallbackId);
            if (saved == null) return;
            if (trackingPaused) {
                trackingPaused = false;
                // Restarts under the existing requestId and locationCallback; the tick was never
                // cancelled, it kept rescheduling and simply found empty slots while paused.
                startProviders(saved);
            }
            // The disclosure may have been answered elsewhere meanwhile.
            BackgroundLocationConsent.checkBackgroundConsent(getActivity(), getContext(), false,
                new PluginDispatch(this, saved, 1));
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Posted like the other lifecycle hooks; it releases the saved call and stops every
        // provider.
        mainHandler.post(this::endTracking);
    }

    // ------------------------------------------------------------------------------------------
    // One-shot position
    // ------------------------------------------------------------------------------------------

    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        // Runs on the main looper because requestPosition changes the request maps.
        mainHandler.post(() -> requestPosition(call));
    }

    private void requestPosition(PluginCall call) {
        // Elapsed realtime, raised to one past the previous key when two requests fall in the same
        // millisecond; e.g. a previous key of 5000 and a clock of 5000 gives 5001, so each request
        // gets its own map entry.
        long timestamp = Math.max(SystemClock.elapsedRealtime(), lastRequestTime + 1);
        lastRequestTime = timestamp;
        // The first of fix, failure and timeout completes the call; the others find it done.
        OnceResultCallback once = new OnceResultCallback(this, new AtomicBoolean(),
            results -> completePosition(call, timestamp, results));
        // Built from once's delivered flag and result sink, the same pair that deliverResults
        // takes.
        once.timeoutTask = new TaskDispatcher(this, once.delivered, once.resultSink);
        // Registered before the location request starts, so handleLocationSuccess and
        // handleLocationFailure can find it by timestamp.
        positionRequests.put(timestamp, once);
        mainHandler.postDelayed(once.timeoutTask, POSITION_TIMEOUT_MS);
        LocationCallbackAdapter adapter = new LocationCallbackAdapter(this, timestamp, call);
        // One adapter listens for both outcomes and carries the timestamp that the success and
        // failure handlers look up.
        currentLocation().addOnSuccessListener(adapter).addOnFailureListener(adapter);
    }

    private Task<Location> currentLocation() {
        // Play services path: a single high-accuracy fix bounded by the same 15-second duration;
        // the null cancellation token means it is not cancelled early.
        if (fusedClient != null) {
            return fusedClient.getCurrentLocation(new CurrentLocationRequest.Builder()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setDurationMillis(POSITION_TIMEOUT_MS)
                .build(), null);
        }
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        // Without Play services, GPS when enabled, otherwise the network provider whether or not
        // that one is enabled.
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            ? LocationManager.GPS_PROVIDER
            : LocationManager.NETWORK_PROVIDER;
        // The platform callback is wrapped in a Task so requestPosition attaches the same
        // listeners on both paths; trySetResult may receive a null location, which
        // handleLocationSuccess turns into a failure.
        try {
            LocationManagerCompat.getCurrentLocation(locationManager, provider,
                (android.os.CancellationSignal) null, ContextCompat.getMainExecutor(getContext()),
                source::trySetResult);
        } catch (SecurityException | IllegalArgumentException e) {
            // Exceptions thrown while asking become a failed task instead of escaping from
            // requestPosition.
            source.trySetException(e);
        }
        return source.getTask();
    }

    // A list holding the LocationEvent, the failure, or nothing after a timeout.
    private void completePosition(PluginCall call, long timestamp, List results) {
        // Both maps are cleared whichever path completes, so a late listener finds no entry and
        // returns.
        OnceResultCallback once = positionRequests.remove(timestamp);
        if (once != null) {
            positionResults.remove(once);
        }
        // An empty list comes from the timeout, or from completeOnce finding no stored result.
        if (results.isEmpty()) {
            call.reject("Location request timed out", "TIMEOUT");
            return;
        }
        Object result = results.get(0);
        if (result instanceof Exception) {
            Exception e = (Exception) result;
            // A SecurityException means the location permission is missing and maps to
            // PERMISSION_DENIED; any other failure, including the null-location case, becomes
            // UNAVAILABLE.
            call.reject(e.getMessage(), e instanceof SecurityException ? "PERMISSION_DENIED" : "UNAVAILABLE", e);
            return;
        }
        // Exceptions are handled above, so the remaining entry is the event stored by
        // handleLocationSuccess.
        call.resolve(((LocationEvent) result).toJSObject());
    }

    public static void handleLocationSuccess(SmartLocationPlugin plugin, long timestamp, PluginCall call, Location location) {
        // A null fix is handled as a failure rather than resolved.
        if (location == null) {
            handleLocationFailure(plugin, timestamp, call, new IllegalStateException("No location available"));
            return;
        }
        OnceResultCallback once = plugin.positionRequests.get(timestamp);
        // No entry means the request already completed and was removed; a set flag means the
        // timeout already answered.
        if (once == null || once.delivered.get()) return;
        // Parked in positionResults, keyed by the callback, where completeOnce looks it up.
        plugin.positionResults.put(once, Collections.singletonList(plugin.toEvent(location)));
        plugin.mainHandler.post(new TaskRunnable(25, plugin, once));
    }

    public static void handleLocationFailure(SmartLocationPlugin plugin, long timestamp, PluginCall call, Exception e) {
        OnceResultCallback once = plugin.positionRequests.get(timestamp);
        if (once == null || once.delivered.get()) return;
        Log.w(TAG, "\u26a0\ufe0f Position " + call.getCallbackId() + " failed: " + e.getMessage());
        // Stored as a one-element list so completePosition tells it from an event by instanceof.
        plugin.positionResults.put(once, Collections.singletonList(e));
        plugin.mainHandler.post(new TaskRunnable(25, plugin, once));
    }

    public static void completeOnce(SmartLocationPlugin plugin, OnceResultCallback once) {
        // A missing entry is delivered as an empty list, which completePosition reports as a
        // timeout.
        List results = plugin.positionResults.remove(once);
        once.deliver(results != null ? results : Collections.emptyList());
    }

    // The timeout: an empty list, unless a result went out first.
    public static void deliverResults(SmartLocationPlugin plugin, AtomicBoolean delivered, ResultsCallback callback) {
        // compareAndSet tests and claims the flag in one step, so the timeout and a result cannot
        // both proceed through it.
        if (!delivered.compareAndSet(false, true)) return;
        Log.w(TAG, "\u23f1\ufe0f Position request timed out");
        callback.onResults(Collections.emptyList());
    }

    public static Handler getMainHandler(SmartLocationPlugin plugin) {
        return plugin.mainHandler;
    }

    // ------------------------------------------------------------------------------------------
    // Tracking
    // ------------------------------------------------------------------------------------------

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void startTracking(PluginCall call) {
        // Keeps the call open for repeated resolve calls; it is saved later, in beginTracking.
        call.setKeepAlive(true);
        // Whether tracking may go on in the background is the background-location disclosure's answer.
        BackgroundLocationConsent.checkBackgroundConsent(getActivity(), getContext(), false,
            new PluginDispatch(this, call, 0));
    }

    @PluginMethod
    public void stopTracking(PluginCall call) {
        mainHandler.post(() -> {
            // Read before endTracking clears the id, so the answer says whether tracking was
            // actually running.
            boolean wasTracking = trackingCallbackId != null;
            endTracking();
            JSObject result = new JSObject();
            result.put("stopped", wasTracking);
            call.resolve(result);
        });
    }

    // The disclosure answer for startTracking. A decline still tracks, in the foreground only, as
    // the disclosure tells the user.
    public static void onTrackingDisclosureResult(SmartLocationPlugin plugin, PluginCall call, boolean accepted) {
        // Posted so beginTracking runs on the main looper with the other state changes.
        plugin.mainHandler.post(() -> plugin.beginTracking(call, accepted));
    }

    // The disclosure checked again when the app returns with tracking running.
    public static void onResumeDisclosureResult(SmartLocationPlugin plugin, PluginCall call, boolean accepted) {
        plugin.mainHandler.post(() -> {
            // An answer for a call that has since been stopped or replaced is ignored.
            if (call.getCallbackId().equals(plugin.trackingCallbackId)) {
                plugin.backgroundAllowed = accepted;
            }
        });
    }

    private void beginTracking(PluginCall call, boolean background) {
        // A new tracking call replaces the running one.
        endTracking();
        getBridge().saveCall(call);
        trackingCallbackId = call.getCallbackId();
        backgroundAllowed = background;
        // A second bump after endTracking's; SmartLocationCallback and the GNSS session are built
        // from this new value.
        requestId++;
        // Together with requestId this identifies the run; two runs started within the same
        // millisecond still differ by requestId.
        requestStamp = SystemClock.elapsedRealtime();
        // GPS starts out assumed available while the source manager is told it is not; the tick
        // consults useFallback only after gpsAvailable turns false.
        gpsAvailable = true;
        sourceManager.updateGpsAvailability(false);
        primaryFix = new LocationEvent[1];
        fallbackFix = new LocationEvent[1];
        locationCallback = new SmartLocationCallback(this, requestId, requestStamp);
        // On failure startProviders has already rejected the call and ended tracking, so no tick
        // is scheduled.
        if (!startProviders(call)) return;
        // The tick gets its own sequence counter and the same fix arrays the handlers write into,
        // so numbering restarts at 1 with each run.
        SmartLocationTask tick = new SmartLocationTask(this, requestStamp, new int[1], primaryFix,
            fallbackFix, this::publish);
        // The first tick runs one interval after start; runLocationTask then reschedules it while
        // this call stays the saved tracking call.
        mainHandler.postDelayed(new TaskDispatcher(this, tick, trackingCallbackId, 16), UPDATE_INTERVAL_MS);
        Log.i(TAG, "\u25b6\ufe0f Tracking started" + (background ? "" : " (foreground only)"));
    }

    // GPS updates, GNSS measurements and the GPS watchdog for the current request.
    private boolean startProviders(PluginCall call) {
        try {
            // Only the GPS request can fail the start; GNSS measurement problems are logged and
            // tracking goes on without that evidence.
            startGpsUpdates(locationCallback);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "\u274c Tracking could not start", e);
            call.reject(e.getMessage(), e instanceof SecurityException ? "PERMISSION_DENIED" : "UNAVAILABLE", e);
            // Releases the saved call and stops whatever had already started.
            endTracking();
            return false;
        }
        registerGnssMeasurements();
        // The watchdog measures from now, so a fresh start gets the full timeout before GPS is
        // declared lost.
        lastGpsFixTime = System.currentTimeMillis();
        rescheduleGpsWatchdog();
        return true;
    }

    private void startGpsUpdates(SmartLocationCallback callback) {
        // With Play services, fixes and availability changes reach the callback directly on the
        // main looper.
        if (fusedClient != null) {
            fusedClient.requestLocationUpdates(
                new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL_MS).build(),
                callback, Looper.getMainLooper());
            return;
        }
        // The platform provider reaches the same callback. LocationAvailability has no public
        // factory: zza and zzb are its available and unavailable constants.
        gpsListener = new LocationListenerCompat() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onProviderEnabled(String provider) {
                callback.onLocationAvailability(LocationAvailability.zza);
            }

            @Override
            public void onProviderDisabled(String provider) {
                callback.onLocationAvailability(LocationAvailability.zzb);
            }
        };
        // The listener is kept in gpsListener so stopProviders and retryGpsUpdates can remove it.
        requestPlatformUpdates(LocationManager.GPS_PROVIDER, gpsListener, LocationRequestCompat.QUALITY_HIGH_ACCURACY);
    }

    private void requestPlatformUpdates(String provider, LocationListenerCompat listener, int quality) {
        // Fixes are delivered through the main executor, keeping listener work on the main looper
        // as on the fused path.
        LocationManagerCompat.requestLocationUpdates(locationManager, provider,
            new LocationRequestCompat.Builder(UPDATE_INTERVAL_MS).setQuality(quality).build(),
            ContextCompat.getMainExecutor(getContext()), listener);
    }

    private void registerGnssMeasurements() {
        // Evidence is reset for each registration, so satellites counted in an earlier session
        // cannot verify fixes of this one.
        gnssSessionId = requestId;
        gnssSessionVersion++;
        satellitesUsed = 0;
        constellationEvidenceTimestamp = 0L;
        GnssMeasurementsCallback callback = new GnssMeasurementsCallback(this, gnssSessionId, gnssSessionVersion);
        try {
            // Kept only when registration succeeds; otherwise gnssCallback stays null,
            // isGnssSessionCurrent rejects every measurement and no evidence builds up.
            if (LocationManagerCompat.registerGnssMeasurementsCallback(locationManager, callback, mainHandler)) {
                gnssCallback = callback;
            }
        } catch (SecurityException e) {
            Log.w(TAG, "GNSS measurements unavailable: " + e.getMessage());
        }
    }

    private void rescheduleGpsWatchdog() {
        // Removing the previous runnable first keeps at most one watchdog pending.
        if (gpsWatchdog != null) mainHandler.removeCallbacks(gpsWatchdog);
        // onGpsFixReceived calls this on every GPS fix, so each fix pushes the deadline out by the
        // full timeout.
        gpsWatchdog = new DeferredActionRunner(this, GPS_FIX_TIMEOUT_MS, 0);
        mainHandler.postDelayed(gpsWatchdog, GPS_FIX_TIMEOUT_MS);
    }

    private void endTracking() {
        // The bridge is only asked to release a call when one is saved.
        if (trackingCallbackId != null) {
            getBridge().releaseCall(trackingCallbackId);
            Log.i(TAG, "\u23f9\ufe0f Tracking stopped");
        }
        trackingCallbackId = null;
        // Cleared so a later resume does not restart providers for a run that has ended.
        trackingPaused = false;
        // Callbacks of the ended request are no longer current.
        requestId++;
        stopProviders();
        // Null marks that no run is active; the watchdog, the retry and the fallback switch all
        // return early on it.
        locationCallback = null;
    }

    private void stopProviders() {
        // The fused client is removed by its callback; the platform listeners are removed one by
        // one below.
        if (locationCallback != null && fusedClient != null) {
            fusedClient.removeLocationUpdates(locationCallback);
        }
        if (gpsListener != null) {
            LocationManagerCompat.removeUpdates(locationManager, gpsListener);
            gpsListener = null;
        }
        stopFallbackSources();
        if (gnssCallback != null) {
            LocationManagerCompat.unregisterGnssMeasurementsCallback(locationManager, gnssCallback);
            gnssCallback = null;
        }
        if (gpsWatchdog != null) {
            mainHandler.removeCallbacks(gpsWatchdog);
            gpsWatchdog = null;
        }
    }

    private void stopFallbackSources() {
        if (fallbackListener != null) {
            LocationManagerCompat.removeUpdates(locationManager, fallbackListener);
            fallbackListener = null;
        }
    }

    // The tick reschedules itself for as long as callbackId is the saved tracking call.
    public static void runLocationTask(SmartLocationPlugin plugin, SmartLocationTask task, String callbackId) {
        // The chain stops once tracking ends, another call replaces this one, or the bridge no
        // longer holds the saved call.
        if (!callbackId.equals(plugin.trackingCallbackId) || plugin.getBridge().getSavedCall(callbackId) == null) {
            return;
        }
        task.run();
        plugin.mainHandler.postDelayed(new TaskDispatcher(plugin, task, callbackId, 16), UPDATE_INTERVAL_MS);
    }

    // One tick: the newest GNSS fix wins; the newest fallback fix goes out only while GPS is lost.
    // Each fix goes out once, numbered by sequence[0].
    public static void runLocationTask(SmartLocationPlugin plugin, long timestamp, int[] sequence,
                                       LocationEvent[] primaryFix, LocationEvent[] fallbackFix,
                                       ResultListener callback) {
        // A tick from an earlier run does nothing.
        if (timestamp != plugin.requestStamp) return;
        LocationEvent gnss = primaryFix[0];
        LocationEvent fallback = fallbackFix[0];
        // Both slots are cleared every tick whether or not their fix is published, so a fallback
        // fix that arrives while GPS is available is dropped, never sent late.
        primaryFix[0] = null;
        fallbackFix[0] = null;
        LocationEvent chosen = gnss != null
            ? gnss
            : (!plugin.gpsAvailable && plugin.sourceManager.useFallback() ? fallback : null);
        if (chosen == null) return;
        // The counter rises only for published fixes, so the first published fix is 1, the next 2,
        // with no gaps for empty ticks.
        chosen.sequence = ++sequence[0];
        callback.onResult(chosen);
    }

    private void publish(LocationEvent event) {
        // Captured now so the later delivery can check against the call the event was meant for.
        String callbackId = trackingCallbackId;
        if (callbackId == null) return;
        // The holder's callback ignores the delivery time and resolves the tracking call only if
        // it is still the same one.
        CallbackHolder holder = new CallbackHolder(deliveredAt -> resolveTracking(callbackId, event), event);
        // Set before posting so deliverToCallback sends it; a holder whose flag is cleared is
        // skipped.
        holder.pending = true;
        mainHandler.post(new TaskRunnable(24, holder, callbackId));
    }

    // Each holder goes out once; pending is cleared before its callback runs.
    public static void deliverToCallback(CallbackHolder holder, String callbackId) {
        if (!holder.pending) return;
        // Clearing before the callback makes a second delivery of the same holder, even one
        // started from inside the callback, return at the check above.
        holder.pending = false;
        Log.d(TAG, "\ud83d\udce4 Location to " + callbackId);
        holder.callback.onComplete(System.currentTimeMillis());
    }

    private void resolveTracking(String callbackId, LocationEvent event) {
        // Stopped or replaced since the event was queued.
        if (!callbackId.equals(trackingCallbackId)) return;
        // The bridge may have dropped the saved call; then the event is discarded.
        PluginCall call = getBridge().getSavedCall(callbackId);
        if (call != null) {
            // Resolving a kept-alive call sends one more event without closing it.
            call.resolve(event.toJSObject());
        }
    }

    // ------------------------------------------------------------------------------------------
    // Request state and GPS availability (SmartLocationCallback)
    // ------------------------------------------------------------------------------------------

    public static boolean isCurrentRequest(SmartLocationPlugin plugin, long id, long stamp) {
        // After endTracking the id is null and requestId has moved on, so a late callback fails on
        // either check.
        return plugin.trackingCallbackId != null && id == plugin.requestId && stamp == plugin.requestStamp;
    }

    public static boolean isGpsAvailable(SmartLocationPlugin plugin) {
        return plugin.gpsAvailable;
    }

    public static void setGpsAvailable(SmartLocationPlugin plugin, boolean available) {
        plugin.gpsAvailable = available;
    }

    public static void setLastGpsFixTime(SmartLocationPlugin plugin, long time) {
        plugin.lastGpsFixTime = time;
    }

    public static LocationSourceManager getSourceManager(SmartLocationPlugin plugin) {
        return plugin.sourceManager;
    }

    public static void onGpsFixReceived(SmartLocationPlugin plugin) {
        plugin.rescheduleGpsWatchdog();
    }

    public static void onGpsRestored(SmartLocationPlugin plugin) {
        // Acts only while a fallback listener runs, so the log and the stop happen once per loss.
        if (plugin.fallbackListener != null) {
            Log.i(TAG, "\u2705 GPS restored; fallback sources stopped");
            plugin.stopFallbackSources();
        }
    }

    // Network fixes stand in for GPS; they reach the tracking callback like any other fix.
    public static void switchToFallbackSources(SmartLocationPlugin plugin) {
        // The source manager is updated on every switch, even when a fallback listener is already
        // running.
        plugin.sourceManager.updateGpsAvailability(false);
        SmartLocationCallback callback = plugin.locationCallback;
        // Already switched over, or no run to feed.
        if (plugin.fallbackListener != null || callback == null) return;
        LocationListenerCompat listener =
            location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        try {
            plugin.requestPlatformUpdates(LocationManager.NETWORK_PROVIDER, listener,
                LocationRequestCompat.QUALITY_BALANCED_POWER_ACCURACY);
            // Stored only after the request succeeds, so a failed attempt is tried again on the
            // next switch.
            plugin.fallbackListener = listener;
            Log.i(TAG, "\ud83d\udcf6 Fallback sources: network provider");
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "No fallback source: " + e.getMessage());
        }
    }

    // GPS watchdog: the platform provider reports a disabled provider, not a lost signal.
    public static void runGpsWatchdog(SmartLocationPlugin plugin, long delayMillis) {
        SmartLocationCallback callback = plugin.locationCallback;
        // Skipped with no run or when GPS is already lost, so a loss is reported once until GPS
        // returns.
        if (callback == null || !plugin.gpsAvailable) return;
        // Example: last fix 8 seconds ago with a 10-second delay leaves GPS available; at 10
        // seconds or more it is reported unavailable.
        if (System.currentTimeMillis() - plugin.lastGpsFixTime < delayMillis) return;
        Log.w(TAG, "\u26a0\ufe0f No GNSS fix for " + delayMillis + " ms");
        // Reported through the callback like a provider's own report, so a silent GPS gets the
        // same availability handling.
        callback.onLocationAvailability(LocationAvailability.zzb);
    }

    // Asks the GPS provider again for the current request while GPS is still lost.
    public static void retryGpsUpdates(SmartLocationPlugin plugin, long delayMillis) {
        SmartLocationCallback callback = plugin.locationCallback;
        // Does nothing with no run, while GPS is back, or while paused.
        if (callback == null || plugin.gpsAvailable || plugin.trackingPaused) return;
        Log.i(TAG, "\ud83d\udd01 GPS still lost after " + delayMillis + " ms; requesting it again");
        if (plugin.gpsListener != null) {
            // The old platform listener is removed before startGpsUpdates builds a new one; on the
            // fused path the same callback is requested again, which replaces its earlier request.
            LocationManagerCompat.removeUpdates(plugin.locationManager, plugin.gpsListener);
        }
        plugin.startGpsUpdates(callback);
    }

    // ------------------------------------------------------------------------------------------
    // GNSS evidence
    // ------------------------------------------------------------------------------------------

    public static boolean isGnssSessionCurrent(SmartLocationPlugin plugin, long sessionId, long sessionVersion) {
        // A null gnssCallback, after stopping or a failed registration, rejects every measurement.
        return plugin.gnssCallback != null && sessionId == plugin.gnssSessionId
            && sessionVersion == plugin.gnssSessionVersion;
    }

    // Satellites tracked with a usable signal; four or more count as constellation evidence.
    public static void handleGnssMeasurements(SmartLocationPlugin plugin, GnssMeasurementsEvent event) {
        Set<Integer> satellites = new HashSet<>();
        for (GnssMeasurement measurement : event.getMeasurements()) {
            if (measurement.getCn0DbHz() >= MIN_CN0_DBHZ) {
                // One key per satellite: constellation type times 1000 plus svid, so repeated
                // measurements of one satellite count once while equal svids in two constellations
                // count twice; e.g. type 1 with svid 12 gives 1012.
                satellites.add(measurement.getConstellationType() * 1000 + measurement.getSvid());
            }
        }
        // Overwritten by every event, so one weak event drops the count below four and
        // isGnssVerified fails even while the evidence timestamp is recent.
        plugin.satellitesUsed = satellites.size();
        if (plugin.satellitesUsed >= MIN_GNSS_SATELLITES) {
            plugin.constellationEvidenceTimestamp = System.currentTimeMillis();
        }
    }

    public static boolean isGnssVerified(SmartLocationPlugin plugin) {
        // Needs both the latest count at four or more and evidence no older than 10 seconds; e.g.
        // evidence 12 seconds old fails.
        return plugin.satellitesUsed >= MIN_GNSS_SATELLITES && plugin.constellationEvidenceTimestamp > 0L
            && System.currentTimeMillis() - plugin.constellationEvidenceTimestamp <= GNSS_EVIDENCE_MAX_AGE_MS;
    }

    // A fresh, accurate, non-mock satellite fix.
    public static boolean isAcceptedGnssFix(SmartLocationPlugin plugin, Location location, long elapsedRealtime) {
        // Only fixes classified as satellite fixes that are not mock qualify.
        if (!"gps".equals(classifySource(plugin, location)) || isMock(location)) return false;
        if (!location.hasAccuracy() || location.getAccuracy() > MAX_GNSS_ACCURACY_M) return false;
        // The fix's elapsed-realtime nanoseconds in ms; elapsedRealtime must be ms on that same
        // clock.
        long ageMs = elapsedRealtime - location.getElapsedRealtimeNanos() / 1_000_000L;
        // Example: now 100000 ms and a fix at 95000 ms gives 5000 ms, accepted; a fix stamped
        // after now gives a negative age and is refused.
        return ageMs >= 0L && ageMs <= MAX_FIX_AGE_MS;
    }

    public static String classifySource(SmartLocationPlugin plugin, Location location) {
        String provider = location.getProvider();
        if (LocationManager.GPS_PROVIDER.equals(provider)) return "gps";
        if (LocationManager.NETWORK_PROVIDER.equals(provider)) return "network";
        // The fused provider does not name the source of a fix: altitude with GNSS-grade accuracy
        // marks a satellite fix.
        return location.hasAltitude() && location.hasAccuracy() && location.getAccuracy() <= 20f
            ? "gps"
            : "network";
    }

    private static boolean isMock(Location location) {
        // isMock exists from API 31; older releases use isFromMockProvider.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider();
    }

    // ------------------------------------------------------------------------------------------
    // Fix processing
    // ------------------------------------------------------------------------------------------

    public static void processLocation(SmartLocationPlugin plugin, Location location) {
        LocationEvent event = plugin.toEvent(location);
        // The dispatcher kind follows CallHelper.isGpsSource on the event's source: 0 when it says
        // satellite, 1 otherwise, after toEvent may have renamed a verified GPS source.
        new SmartLocationDispatcher(plugin, CallHelper.isGpsSource(event.source) ? 0 : 1).onResult(event);
    }

    public static void handlePrimaryLocationEvent(SmartLocationPlugin plugin, LocationEvent event) {
        // Overwrites any unpublished satellite fix, so the tick sends only the newest.
        plugin.primaryFix[0] = event;
    }

    // A fallback fix is kept for publishing and as the radio reference of spoof check 5.
    public static void handleSecondaryLocationEvent(SmartLocationPlugin plugin, LocationEvent event) {
        // lastRadioEvent outlives the tick's clearing of the fallback slot.
        plugin.lastRadioEvent = event;
        plugin.fallbackFix[0] = event;
    }

    private LocationEvent toEvent(Location location) {
        // The classification feeds verification and the spoof check; the raw provider feeds the
        // numeric code and the fallback name given to the detector.
        String source = classifySource(this, location);
        boolean gnss = "gps".equals(source);
        boolean mock = isMock(location);
        String provider = location.getProvider();
        LocationEvent event = new LocationEvent();
        event.latitude = location.getLatitude();
        event.longitude = location.getLongitude();
        event.accuracy = location.getAccuracy();
        event.altitude = location.getAltitude();
        event.speed = location.getSpeed();
        event.heading = location.getBearing();
        event.timestamp = location.getTime();
        event.elapsedNanos = location.getElapsedRealtimeNanos();
        // Numeric provider code: 1 gps, 2 network, 3 fused, 0 anything else, including sources
        // named by a request result.
        event.provider = LocationManager.GPS_PROVIDER.equals(provider) ? 1
            : LocationManager.NETWORK_PROVIDER.equals(provider) ? 2
            : "fused".equals(provider) ? 3 : 0;
        // Moving means a reported speed above 0.5 m/s.
        event.moving = location.hasSpeed() && location.getSpeed() > 0.5f;
        event.mockProviderDetected = mock;
        event.hasRealFix = LocationManager.NETWORK_PROVIDER.equals(provider);
        // Only a non-mock satellite fix with current constellation evidence is renamed and marked
        // verified; the count and evidence time come from the plugin's latest GNSS state.
        if (gnss && !mock && isGnssVerified(this)) {
            source = "gps-strict-unanchored";
            event.independentlyVerified = true;
            event.satellitesUsed = satellitesUsed;
            event.constellationEvidenceTimestamp = constellationEvidenceTimestamp;
            event.trustEvidenceTimestamp = constellationEvidenceTimestamp;
        }
        event.source = source;
        event.isDerived = CallHelper.isDerivedAnchor(source);
        // Motion sensors belong to NativeSensors, so motion is not judged here (checks 4 and 7).
        FlaggedText verdict = spoofDetector.evaluate(event.latitude, event.longitude, event.accuracy,
            gnss ? "gps" : provider, mock, true, lastRadioEvent, event.speed, 0L, Float.NaN);
        event.spoofed = verdict.flagged;
        event.warningPoints = verdict.code;
        // An empty reason text becomes null.
        event.spoofReason = verdict.text.isEmpty() ? null : verdict.text;
        return event;
    }

    // ------------------------------------------------------------------------------------------
    // Routed events of the current request (TrackingPayloadTask, PluginDispatchTask)
    // ------------------------------------------------------------------------------------------

    public static void handleLocationEvent(SmartLocationPlugin plugin, long timestamp, LocationEvent event) {
        // Routed events from an earlier run are dropped; current ones take the same dispatcher
        // path as processLocation.
        if (timestamp != plugin.requestStamp) return;
        new SmartLocationDispatcher(plugin, CallHelper.isGpsSource(event.source) ? 0 : 1).onResult(event);
    }

    public static void handleCallbackHolder(SmartLocationPlugin plugin, CallbackHolder holder, long timestamp) {
        // Dropped once tracking has stopped or the run has changed.
        if (timestamp != plugin.requestStamp || plugin.trackingCallbackId == null) return;
        deliverToCallback(holder, plugin.trackingCallbackId);
    }

    // A bundle pairs a fix slot with the tick that publishes it.
    public static void handlePluginMarker(SmartLocationPlugin plugin, long timestamp, PluginMarker marker) {
        // Markers that are not WorkBundles carry nothing to run and are ignored.
        if (timestamp != plugin.requestStamp || !(marker instanceof WorkBundle)) return;
        ((WorkBundle) marker).task.run();
    }

    public static void handlePluginMarkerEvent(SmartLocationPlugin plugin, long timestamp, PluginMarker marker, LocationEvent event) {
        // Stores the fix only; the bundle's task is left for later.
        if (timestamp != plugin.requestStamp || !(marker instanceof WorkBundle)) return;
        ((WorkBundle) marker).fixSlot[0] = event;
    }

    public static void handleMarkerEvent(SmartLocationPlugin plugin, long timestamp, Marker marker, LocationEvent event) {
        if (timestamp != plugin.requestStamp || !(marker instanceof WorkBundle)) return;
        WorkBundle bundle = (WorkBundle) marker;
        // Stores the fix, then runs the bundle's task at once instead of waiting.
        bundle.fixSlot[0] = event;
        bundle.task.run();
    }

    // ------------------------------------------------------------------------------------------
    // Conditions and request results (SmartLocationCheck, SmartLocationCondition, LocationDispatchTask)
    // ------------------------------------------------------------------------------------------

    // The two results agree within their accuracies.
    public static boolean checkPrimaryCondition(SmartLocationPlugin plugin, GeolocationResult first, GeolocationResult second) {
        // A missing result never agrees.
        if (first == null || second == null) return false;
        double distance = LocationSpoofDetector.haversineDistance(first.latitude, first.longitude,
            second.latitude, second.longitude);
        // Example: results 30 m apart with accuracies 20 m and 15 m agree, since 30 is within 35;
        // 40 m apart they do not.
        return distance <= first.accuracy + second.accuracy;
    }

    // The second result is newer and no less accurate than the first.
    public static boolean checkAlternateCondition(SmartLocationPlugin plugin, GeolocationResult first, GeolocationResult second) {
        // Strictly newer: an equal timestamp fails even with better accuracy.
        return first != null && second != null && second.timestamp > first.timestamp
            && second.accuracy <= first.accuracy;
    }

    // A saved sample still young enough to answer for the current position.
    public static boolean checkOldestSavedSample(SmartLocationPlugin plugin, LocationSample sample) {
        // Elapsed-realtime nanoseconds converted to ms; e.g. a sample 3 s old passes, one 11 s old
        // fails.
        long ageMs = (SystemClock.elapsedRealtimeNanos() - sample.elapsedNanos) / 1_000_000L;
        // A sample with no elapsed stamp or no positive accuracy fails regardless of age.
        return sample.elapsedNanos > 0L && ageMs >= 0L && ageMs <= MAX_FIX_AGE_MS && sample.accuracy > 0f;
    }

    // A sample stamped by another clock: its time must be plausible against this one.
    public static boolean checkServerSample(SmartLocationPlugin plugin, LocationSample sample) {
        // Accuracy must also be positive, as for a saved sample.
        return sample.accuracy > 0f && NorvaDorUtils.isPlausibleTimestamp(sample.timestamp, System.currentTimeMillis());
    }

    public static void applyRequestResult(SmartLocationPlugin plugin, TimedRequest request, GeolocationResult result, NamedTimestamp source) {
        // A result of the current run goes into the satellite slot, where the next tick publishes
        // it ahead of any fallback fix.
        if (request.timestamp != plugin.requestStamp) return;
        plugin.primaryFix[0] = plugin.toEvent(result, source);
    }

    public static void publishRequestResult(SmartLocationPlugin plugin, TimedRequest request, GeolocationResult result, NamedTimestamp source) {
        if (request.timestamp != plugin.requestStamp) return;
        // Published directly, bypassing the tick and its sequence numbering.
        plugin.publish(plugin.toEvent(result, source));
    }

    // A result named by its source, at the source's time when it has one.
    private LocationEvent toEvent(GeolocationResult result, NamedTimestamp source) {
        // The source's name becomes the Location's provider, which classifySource and the provider
        // code in toEvent then read.
        Location location = new Location(source.name);
        location.setLatitude(result.latitude);
        location.setLongitude(result.longitude);
        location.setAltitude(result.altitude);
        location.setAccuracy(result.accuracy);
        location.setBearing(result.heading);
        location.setSpeed(result.speed);
        // A source time of 0 or less falls back to the result's own timestamp.
        location.setTime(source.time > 0L ? source.time : result.timestamp);
        return toEvent(location);
    }
}
