/*
 * Groups the AppUpdateInfo factory and calendar configuration so the update-info connection
 * receives both as one object.
 */
package app.update;

import ru.rustore.sdk.appupdate.model.AppUpdateInfo;

public final class UpdateDependencies {

    public final AppUpdateInfo.Factory infoFactory;
    public final CalendarConfig calendarConfig;

    public UpdateDependencies(AppUpdateInfo.Factory infoFactory, CalendarConfig calendarConfig) {
        this.infoFactory = infoFactory;
        this.calendarConfig = calendarConfig;
    }
}
