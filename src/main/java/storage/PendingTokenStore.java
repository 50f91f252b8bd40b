package storage;

import android.content.SharedPreferences;

/**
 * The preferences file that holds the pending push token.
 */
public final class PendingTokenStore {
    public final SharedPreferences preferences;

    public PendingTokenStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }
}
