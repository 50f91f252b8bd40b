/*
 * Snapshot of a signal check whose reason is normalised by getReason. Mode 2 means spoofed and
 * reports the stored reason only when PushInstallationHelper accepts it, otherwise "spoofing". A
 * reason of "none" at level 2 becomes "signal_lost".
 */
package online.norvador.app.plugins;

public final class SignalStatus {
        public final int level;
        public final int mode;
        public final long timestamp;
        public final String reason;

        public SignalStatus(int mode, int level, long timestamp, String reason) {
            this.mode = mode;
            this.level = level;
            this.reason = reason;
            this.timestamp = timestamp;
        }

        public final boolean isSpoofed() {
            return mode == 2;
        }

        /**
         * True for a non-spoofed status at level 2 with reason "signal_lost" or "none"; level 1
         * with "none" gives false.
         */
        public final boolean isSignalLost() {
            return !isSpoofed() && level == 2 && "signal_lost".equals(getReason());
        }

        public final String getReason() {
            if (isSpoofed()) {
                return PushInstallationHelper.isSpoofingState(reason)
                        ? reason
                        : "spoofing";
            }
            if ("none".equals(reason)) {
                return level == 2 ? "signal_lost" : reason;
            }
            return reason;
        }
}
