package ee.talteza.capacitor_updater;

/**
 * The notification locale that PushInstallationHelper.loadNotificationLocale reads from the push
 * installation state: English texts when english is set, Russian otherwise.
 */
public final class CallLocale {
    public boolean english;

    /**
     * The caller name to show. A null or blank name becomes "Unknown caller" in the locale.
     */
    public String callerName(String callerName) {
        String name = callerName == null ? "" : callerName.trim();
        if (name.isEmpty()) {
            return english ? "Unknown caller" : "Неизвестный абонент";
        }
        return name;
    }

    /**
     * The missed-call notification text: the caller, and the number of missed calls when there is
     * more than one.
     */
    public String missedCallText(int count, String callerName) {
        String name = callerName(callerName);
        if (count <= 1) {
            return name;
        }
        return english ? name + " (" + count + " missed calls)" : name + " (пропущенных звонков: " + count + ")";
    }
}
