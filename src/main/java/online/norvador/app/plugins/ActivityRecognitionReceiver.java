package online.norvador.app.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.List;

/**
 * Receives transition results for the PendingIntent built in startActivityUpdates. Only entering
 * transitions (type 0) are forwarded, each with confidence 100. Exit transitions are only logged.
 */
public class ActivityRecognitionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String resultExtra = "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT";
        if (intent != null && intent.hasExtra(resultExtra)) {
            // Deserialize the transition result from the intent extra
            g4.f_2 result = null;
            byte[] serialized = intent.getByteArrayExtra(resultExtra);
            if (serialized != null) {
                Parcelable.Creator<g4.f_2> creator = g4.f_2.CREATOR;
                s3.v_2.e(creator);
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(serialized, 0, serialized.length);
                // unmarshall leaves the position at the end, so it must be reset before
                // createFromParcel reads.
                parcel.setDataPosition(0);
                result = creator.createFromParcel(parcel);
                parcel.recycle();
            }
            if (result != null) {
                for (g4.d_2 event : (List<g4.d_2>) result.b) {
                    int activityType = event.b;
                    int transitionType = event.c;

                    Log.d("ActivityReceiver", "Activity transition: " + activityType + " -> " + transitionType);

                    // If entering an activity, notify plugin
                    if (transitionType == 0) {
                        ActivityRecognitionPlugin plugin = ActivityRecognitionPlugin.getInstance();
                        // The plugin is null when it is not loaded, and the event is dropped.
                        if (plugin != null) {
                            // High confidence (100%) since it's a definite transition
                            plugin.onActivityDetected(activityType, 100);
                        }
                    }
                }
            }
        }
    }
}
