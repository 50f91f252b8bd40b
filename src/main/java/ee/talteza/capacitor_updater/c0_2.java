package ee.talteza.capacitor_updater;

/**
 * The notification locale that PushInstallationHelper.loadNotificationLocale reads from the push
 * installation state: English texts when a is set, Russian otherwise.
 */
public final class c0_2 {
    public boolean a;

    /**
     * The caller name to show. A null or blank name becomes "Unknown caller" in the locale.
     */
    public String b(String callerName) {
        String name = callerName == null ? "" : callerName.trim();
        if (name.isEmpty()) {
            return a ? "Unknown caller" : "Неизвестный абонент";
        }
        return name;
    }

    /**
     * The missed-call notification text: the caller, and the number of missed calls when there is
     * more than one.
     */
    public String a(int count, String callerName) {
        String name = b(callerName);
        if (count <= 1) {
            return name;
        }
        return a ? name + " (" + count + " missed calls)" : name + " (пропущенных звонков: " + count + ")";
    }
}
