/*
 * Mutable tracking bookkeeping with no locking; the two levels start at -1 so "not yet read"
 * differs from a real level of 0.
 */
package online.norvador.app.plugins;

public final class TrackingState {
  public String sessionId;
  public boolean active;
  public boolean paused;
  public long startedAtMillis;
  public long lastAttemptMillis;
  public int sequence;
  public int lastBatteryLevel = -1;
  public int lastSignalLevel = -1;
  public int failureCount;
  public int batchSize;
  public int retryCount;
}
