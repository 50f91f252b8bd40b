/*
 * Holds the three identifiers of a push installation. isComplete requires all three to be non-null
 * and non-empty, and toJson serializes them with the platform fixed to "android".
 */
package online.norvador.app.plugins;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushRegistration {
  public final String installationId;
  public final String applicationId;
  public final String pushCredential;

  public PushRegistration(String installationId, String applicationId, String pushCredential) {
    this.installationId = installationId;
    this.applicationId = applicationId;
    this.pushCredential = pushCredential;
  }

  public boolean isComplete() {
    return installationId != null
      && !installationId.isEmpty()
      && applicationId != null
      && !applicationId.isEmpty()
      && pushCredential != null
      && !pushCredential.isEmpty();
  }

  /**
   * JSONObject.put declares JSONException, so the catch rethrows it unchecked and callers need no
   * try block.
   */
  public JSONObject toJson() {
    try {
      return new JSONObject()
        .put("installation_id", installationId)
        .put("platform", "android")
        .put("application_id", applicationId)
        .put("push_credential", pushCredential);
    } catch (JSONException e) {
      // The throw keyword only satisfies the compiler; sneakyThrow itself throws and never
      // returns.
      throw PushRegistration.<RuntimeException>sneakyThrow(e);
    }
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the original checked exception propagates with no
    // ClassCastException.
    throw (T) thrown;
  }
}
