/*
 * Static helpers that each set one window flag on an activity: whether it shows over the lock
 * screen and whether it turns the screen on. MainActivity gets both the on and off forms;
 * IncomingCallActivity gets only the on forms.
 */
package app.callui;

import online.norvador.app.IncomingCallActivity;
import online.norvador.app.MainActivity;

public abstract class ActivityLockscreenFlags {
    public static void hideMainOverLockscreen(MainActivity activity) {
        activity.setShowWhenLocked(false);
    }

    public static void showIncomingOverLockscreen(IncomingCallActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnIncomingScreenOn(IncomingCallActivity activity) {
        activity.setTurnScreenOn(true);
    }

    public static void turnMainScreenOff(MainActivity activity) {
        activity.setTurnScreenOn(false);
    }

    public static void showMainOverLockscreen(MainActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnMainScreenOn(MainActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
