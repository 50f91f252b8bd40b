// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package ru.rustore.sdk.appupdate.model;

/** The parameters of an update info request. */
public class AppUpdateParams {
    public AppUpdateParams(long versionCode) {
    }
}
