/*
 * Keeps one JSON record in a RecordVault and lets JavaScript replace, read or clear it with
 * compare-and-set checks. replace and clearIfExact take RecordVault.LOCK across the read, the
 * comparison against an expected binding and the write or clear, so no other holder of the lock
 * can change the record in between. The three plugin methods queue their work on a single-thread
 * executor, so calls from this plugin run one at a time. A failed comparison resolves with a
 * superseded result instead of rejecting, and every byte buffer that held record data is zeroed
 * afterwards.
 */
package online.norvador.app.plugins;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "LocationDeliveryVault")
public class LocationDeliveryVaultPlugin extends Plugin {

    static final String ENTRY_KEY = "active_record";

    /**
     * 2^53 - 1, the largest integer a JavaScript number holds exactly; matchesExpected rejects any
     * sessionVersion above it.
     */
    private static final long JAVASCRIPT_MAX_SAFE_INTEGER = 9_007_199_254_740_991L;

    /** Single-threaded executor to serialise vault I/O. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Set in load(), so the plugin methods depend on load() having run first.
     */
    private RecordVault vault;

    @Override
    public void load() {
        vault = new RecordVault(getContext());
    }

    @Override
    public void handleOnDestroy() {
        // The finally block makes sure the base class cleanup still runs if shutting down the
        // executor throws.
        try {
            executor.shutdownNow();
        } finally {
            super.handleOnDestroy();
        }
    }

    // -------------------------------------------------------------------------
    // replace
    // -------------------------------------------------------------------------

    @PluginMethod
    public void replace(final PluginCall call) {
        final JSObject recordObj = call.getObject("record", null);
        final JSObject expected = call.getObject("expected", null);
        // allowAbsent defaults to false, so writing into an empty vault has to be asked for
        // explicitly.
        final boolean allowAbsent = call.getBoolean("allowAbsent", false);

        // A missing record is rejected on the calling thread, before any work is queued.
        if (recordObj == null) {
            call.reject("INVALID_RECORD");
            return;
        }

        executor.execute(() -> {
            byte[] existing = null;
            byte[] serialized = null;
            try {
                final VaultRecord newRecord = VaultRecord.fromRecord(recordObj);
                // Holding the lock from read to write makes the check and the write a single step
                // for other code that takes the lock.
                synchronized (RecordVault.LOCK) {
                    existing = vault.read();
                    VaultRecord existingRecord = existing != null
                            ? VaultRecord.parse(new String(existing, StandardCharsets.UTF_8))
                            : null;
                    // Empty vault: the write happens only when allowAbsent is true and expected is
                    // null. For example, allowAbsent true together with an expected object is
                    // superseded. Stored record: the write happens only when expected is given and
                    // matches it.
                    if (existingRecord == null) {
                        // allowAbsent requires no expected binding
                        if (!allowAbsent || expected != null) {
                            call.resolve(supersededResult());
                            return;
                        }
                    } else {
                        if (expected == null || !matchesExpected(existingRecord, expected)) {
                            call.resolve(supersededResult());
                            return;
                        }
                    }
                    // The serialized bytes are kept in a variable so the finally block can zero
                    // them.
                    serialized = newRecord.json.toString().getBytes(StandardCharsets.UTF_8);
                    vault.write(serialized);
                }
                JSObject result = successResult();
                result.put("stored", true);
                call.resolve(result);
            } catch (PluginException e) {
                call.reject(e.errorMessage);
            } catch (IllegalArgumentException e) {
                call.reject("INVALID_RECORD");
            } finally {
                clearBytes(existing);
                clearBytes(serialized);
            }
        });
    }

    // -------------------------------------------------------------------------
    // read
    // -------------------------------------------------------------------------

    @PluginMethod
    public void read(final PluginCall call) {
        // read does not take RecordVault.LOCK; it relies on the executor to keep it in order with
        // this plugin's other calls.
        executor.execute(() -> {
            byte[] data = null;
            try {
                data = vault.read();
                JSObject result = successResult();
                if (data == null) {
                    result.put("record", JSONObject.NULL);
                } else {
                    VaultRecord record = VaultRecord.parse(new String(data, StandardCharsets.UTF_8));
                    // Return a copy of the validated record.
                    JSONObject copy;
                    try {
                        // The string round trip gives the caller a separate JSONObject rather than
                        // the record's own instance.
                        copy = new JSONObject(record.json.toString());
                    } catch (JSONException e) {
                        // record.json was parsed from valid JSON; copying it cannot fail.
                        throw new IllegalStateException("Validated record could not be copied", e);
                    }
                    result.put("record", copy);
                }
                call.resolve(result);
            } catch (PluginException e) {
                call.reject(e.errorMessage);
            } catch (IllegalArgumentException e) {
                // Here an IllegalArgumentException is reported as CORRUPT_STATE, while replace
                // reports the same exception type as INVALID_RECORD.
                call.reject("CORRUPT_STATE");
            } finally {
                clearBytes(data);
            }
        });
    }

    // -------------------------------------------------------------------------
    // clearIfExact
    // -------------------------------------------------------------------------

    @PluginMethod
    public void clearIfExact(final PluginCall call) {
        final JSObject expected = call.getObject("expected", null);
        // Clearing always needs a binding; no path removes the record unconditionally.
        if (expected == null) {
            call.reject("EXPECTED_BINDING_REQUIRED");
            return;
        }
        executor.execute(() -> clearIfExactRecord(call, expected));
    }

    /**
     * Runs on whatever thread calls it; clearIfExact calls it on the executor.
     */
    public void clearIfExactRecord(PluginCall call, JSObject expected) {
        byte[] existing = null;
        try {
            synchronized (RecordVault.LOCK) {
                existing = vault.read();
                // An empty vault resolves as success with missing set, not as superseded.
                if (existing == null) {
                    JSObject result = successResult();
                    result.put("missing", true);
                    call.resolve(result);
                    return;
                }
                VaultRecord record = VaultRecord.parse(new String(existing, StandardCharsets.UTF_8));
                if (!matchesExpected(record, expected)) {
                    call.resolve(supersededResult());
                    return;
                }
                // The clear stays inside the lock so it removes exactly the record that was just
                // matched.
                vault.clear();
            }
            JSObject result = successResult();
            result.put("removed", true);
            call.resolve(result);
        } catch (PluginException e) {
            call.reject(e.errorMessage);
        } catch (IllegalArgumentException e) {
            call.reject("CORRUPT_STATE");
        } finally {
            clearBytes(existing);
        }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private static boolean matchesExpected(VaultRecord record, JSObject expected) {
        // Missing keys give null here, and the null check below then makes the match fail.
        String expectedSessionId = expected.getString("sessionId");
        String expectedInstall = expected.getString("installationId");
        String expectedAuthSessionId = expected.getString("authSessionId");
        Long expectedVersion = null;
        // sessionVersion is optional: when it is absent or null, versions are not compared.
        if (expected.has("sessionVersion") && !expected.isNull("sessionVersion")) {
            Object o = expected.opt("sessionVersion");
            if (!(o instanceof Number)) {
                return false;
            }
            Number number = (Number) o;
            double value = number.doubleValue();
            long integer = number.longValue();
            // 3 and 3.0 pass as 3. 3.5 fails because longValue gives 3 and 3.5 != 3. 0, negative
            // values, NaN and Infinity also fail.
            if (!Double.isFinite(value)
                    || value != integer
                    || integer < 1
                    || integer > JAVASCRIPT_MAX_SAFE_INTEGER) {
                return false;
            }
            expectedVersion = integer;
        }

        if (expectedSessionId == null || expectedInstall == null || expectedAuthSessionId == null) {
            return false;
        }
        // sessionId and authSessionId are compared case-insensitively; installationId must match
        // exactly.
        if (!record.sessionId.equalsIgnoreCase(expectedSessionId)) {
            return false;
        }
        if (!record.installationId.equals(expectedInstall)) {
            return false;
        }
        if (!record.authSessionId.equalsIgnoreCase(expectedAuthSessionId)) {
            return false;
        }
        if (expectedVersion != null) {
            // When a version is expected, a stored record without a version never matches.
            return record.sessionVersion != null && record.sessionVersion.equals(expectedVersion);
        }
        return true;
    }

    private static JSObject successResult() {
        JSObject r = new JSObject();
        r.put("success", true);
        return r;
    }

    private static JSObject supersededResult() {
        // Superseded still reports success and sets both stored and removed to false, so one shape
        // serves replace and clearIfExact.
        JSObject r = successResult();
        r.put("stored", false);
        r.put("removed", false);
        r.put("superseded", true);
        return r;
    }

    private static void clearBytes(byte[] data) {
        // Zeroing limits how long record contents stay in memory after use.
        if (data != null) Arrays.fill(data, (byte) 0);
    }
}
