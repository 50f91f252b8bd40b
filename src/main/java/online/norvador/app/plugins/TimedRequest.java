/*
 * Pairs a NamedTimestamp request with a separate timestamp; neither is checked.
 */
package online.norvador.app.plugins;

public final class TimedRequest {
  public final NamedTimestamp request;
  public final long timestamp;

  public TimedRequest(NamedTimestamp request, long timestamp) {
    this.request = request;
    this.timestamp = timestamp;
  }
}
