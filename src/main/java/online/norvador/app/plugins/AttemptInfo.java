/*
 * Immutable record of one attempt; limitReached is fixed at construction, e.g. attempt 3 with
 * maxAttempts 3 gives true.
 */
package online.norvador.app.plugins;

public final class AttemptInfo {
  public final int attempt;
  public final long timestampMillis;
  public final boolean flagged;
  public final boolean limitReached;

  public AttemptInfo(int attempt, long timestampMillis, boolean flagged, int maxAttempts) {
    this.attempt = attempt;
    this.timestampMillis = timestampMillis;
    this.flagged = flagged;
    this.limitReached = attempt >= maxAttempts;
  }
}
