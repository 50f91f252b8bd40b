package online.norvador.app.plugins;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;

/**
 * Holds the one location delivery record of LocationDeliveryVaultPlugin in the app's private
 * preferences. Callers take LOCK around a read-compare-write sequence.
 */
public final class RecordVault {
    public static final Object LOCK = new Object();
    private static final String PREFS_NAME = "location_delivery_vault";

    private final SharedPreferences prefs;

    public RecordVault(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored record as UTF-8 bytes, or null when nothing is stored.
     */
    public byte[] read() throws PluginException {
        String stored;
        try {
            stored = prefs.getString(LocationDeliveryVaultPlugin.ENTRY_KEY, null);
        } catch (ClassCastException e) {
            throw new PluginException("CORRUPT_STATE", e);
        }
        return stored == null ? null : stored.getBytes(StandardCharsets.UTF_8);
    }

    public void write(byte[] record) throws PluginException {
        // commit() is synchronous, so a resolved replace is already on disk.
        if (!prefs.edit().putString(LocationDeliveryVaultPlugin.ENTRY_KEY, new String(record, StandardCharsets.UTF_8)).commit()) {
            throw new PluginException("VAULT_WRITE_FAILED");
        }
    }

    public void clear() throws PluginException {
        if (!prefs.edit().remove(LocationDeliveryVaultPlugin.ENTRY_KEY).commit()) {
            throw new PluginException("VAULT_WRITE_FAILED");
        }
    }
}
