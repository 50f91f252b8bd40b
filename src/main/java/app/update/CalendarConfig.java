/*
 * Holds shared calendar settings: a Russian locale and the UTC time zone as statics, plus a
 * per-instance Calendar in the default zone and locale.
 */
package app.update;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.jvm.internal.Intrinsics;

public final class CalendarConfig {

    public static final Locale RU_LOCALE = new Locale("ru", "RU");
    public static final TimeZone UTC_ZONE;

    public final Calendar calendar = Calendar.getInstance();

    static {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        Intrinsics.checkNotNullExpressionValue(timeZone, "getTimeZone(\"UTC\")");
        UTC_ZONE = timeZone;
    }
}
