package telecom;

import android.telecom.Connection;

/**
 * Prepares each new connection of the self-managed phone account for Telecom.
 */
public final class ConnectionRegistry {
    private ConnectionRegistry() {
    }

    public static void register(Connection connection) {
        // Self-managed calls carry their own VoIP audio.
        connection.setAudioModeIsVoip(true);
    }
}
