/*
 * Turns Wi-Fi RTT ranging output into one JS object that resolves the stored plugin call, or
 * rejects the call with a text on ranging failure. Each result becomes one measurement with its
 * bssid and either distances and counts or a fail status code. A responder location is added only
 * on Android 12 and later when its LCI data is valid, and it is marked unverified. Totals and a
 * wall-clock timestamp go along with the array.
 */
package online.norvador.app.plugins;

import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.net.wifi.rtt.ResponderLocation;
import android.os.Build;
import android.util.Log;

import java.util.List;

public final class WifiRttCallback extends RangingResultCallback {

  public final com.getcapacitor.PluginCall call;

  public WifiRttCallback(com.getcapacitor.PluginCall call) {
    this.call = call;
  }

  @Override
  public void onRangingFailure(int code) {
    String errorMsg = "RTT ranging failed: ";
    // Known codes get a short cause and any other code is echoed, e.g. 7 gives "RTT ranging
    // failed: Unknown error: 7".
    String errorCause =
      switch (code) {
        case RangingResultCallback.STATUS_CODE_FAIL -> "General failure";
        case RangingResultCallback.STATUS_CODE_FAIL_RTT_NOT_AVAILABLE -> "RTT not available";
        default -> "Unknown error: " + code;
      };
    errorMsg += errorCause;

    Log.e("WifiRttPlugin", errorMsg);
    // Rejects with the message only: no error code, exception or data.
    call.reject(errorMsg, null, null, null);
  }

  @Override
  public void onRangingResults(List<RangingResult> results) {
    com.getcapacitor.JSArray measurementsArray = new com.getcapacitor.JSArray();
    int successCount = 0;

    for (RangingResult result : results) {
      com.getcapacitor.JSObject measurement = new com.getcapacitor.JSObject();

      measurement.put("bssid", result.getMacAddress().toString());

      if (result.getStatus() == RangingResult.STATUS_SUCCESS) {
        successCount++;
        measurement.put("status", "success");

        measurement.put("distanceMm", result.getDistanceMm());
        // Floating division keeps fractions, e.g. 2350 mm gives 2.35 m.
        measurement.put("distanceM", result.getDistanceMm() / 1000.0);
        measurement.put("distanceStdDevMm", result.getDistanceStdDevMm());
        measurement.put("rssi", result.getRssi());
        measurement.put("numAttemptedMeasurements", result.getNumAttemptedMeasurements());
        measurement.put("numSuccessfulMeasurements", result.getNumSuccessfulMeasurements());
        // getUnverifiedResponderLocation exists only from API level S, so older devices never get
        // responderLocation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          try {
            ResponderLocation responderLocation = result.getUnverifiedResponderLocation();
            // Null means the responder sent no location; the LCI check guards the coordinate
            // getters, and the catch skips the location if they still throw.
            if (responderLocation != null && responderLocation.isLciSubelementValid()) {
              com.getcapacitor.JSObject locationData = new com.getcapacitor.JSObject();
              locationData.put("latitude", responderLocation.getLatitude());
              locationData.put("longitude", responderLocation.getLongitude());
              locationData.put("altitude", responderLocation.getAltitude());
              // The coordinates are only what the access point reports about itself, so they are
              // labelled as an unverified claim.
              locationData.put("verified", false);
              locationData.put("trust", "responder_claim_only");
              measurement.put("responderLocation", locationData);
            }
          } catch (IllegalStateException malformedLocation) {
            Log.w("WifiRttPlugin", "Ignoring malformed responder location");
          }
        }
      } else {
        measurement.put("status", "fail");
        measurement.put("statusCode", result.getStatus());
      }

      measurementsArray.put(measurement);
    }

    com.getcapacitor.JSObject finalResult = new com.getcapacitor.JSObject();

    // The total counts failed results too, so successfulMeasurements is never larger than
    // totalMeasurements.
    finalResult.put("totalMeasurements", results.size());
    finalResult.put("successfulMeasurements", successCount);
    finalResult.put("measurements", measurementsArray);
    finalResult.put("timestamp", System.currentTimeMillis());

    Log.d("WifiRttPlugin", "RTT ranging complete: " + successCount + "/" + results.size() + " successful");

    // The call resolves even when no measurement succeeded; callers must read
    // successfulMeasurements.
    call.resolve(finalResult);
  }
}
