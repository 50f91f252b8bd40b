/*
 * Receives the activity transition broadcasts requested by ActivityRecognitionPlugin. It
 * unmarshals the byte-array extra into an ActivityTransitionResult. Each ENTER event is forwarded
 * to the loaded plugin with confidence 100, and EXIT events are only logged.
 */
package online.norvador.app.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;

public class ActivityRecognitionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String resultExtra = "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT";
        // Broadcasts without the result extra are ignored.
        if (intent != null && intent.hasExtra(resultExtra)) {
            // Deserialize the transition result from the intent extra
            ActivityTransitionResult result = null;
            byte[] serialized = intent.getByteArrayExtra(resultExtra);
            if (serialized != null) {
                Parcelable.Creator<ActivityTransitionResult> creator = ActivityTransitionResult.CREATOR;
                Preconditions.checkNotNull(creator);
                // The bytes are loaded into a fresh Parcel, rewound to position 0 so the creator
                // reads from the start, and recycled after use.
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(serialized, 0, serialized.length);
                parcel.setDataPosition(0);
                result = creator.createFromParcel(parcel);
                parcel.recycle();
            }
            if (result != null) {
                for (ActivityTransitionEvent event : result.getTransitionEvents()) {
                    int activityType = event.getActivityType();
                    int transitionType = event.getTransitionType();

                    Log.d("ActivityReceiver", "Activity transition: " + activityType + " -> " + transitionType);

                    // If entering an activity, notify plugin
                    if (transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                        // When no plugin has loaded, the event is dropped. The raw type code is
                        // passed on, and the plugin maps it to a name.
                        ActivityRecognitionPlugin plugin = ActivityRecognitionPlugin.getInstance();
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
