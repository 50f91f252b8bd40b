// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package ru.rustore.sdk.appupdate.model;

/** Turns update parameters into a Bundle. */
public final class AppUpdateParamsKt {
    public static android.os.Bundle toBundle(AppUpdateParams params) {
        return null;
    }
}
