/*
 * At app start, installs a CrashReportHandler as the default uncaught-exception handler, wrapping
 * the handler that was set before.
 */
package online.norvador.app;

import android.app.Application;

import online.norvador.app.plugins.CrashReportHandler;

public class NorvaDorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Returning early keeps a CrashReportHandler from being wrapped inside another.
        if (currentHandler instanceof CrashReportHandler) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(
            new CrashReportHandler(getApplicationContext(), currentHandler));
    }
}
