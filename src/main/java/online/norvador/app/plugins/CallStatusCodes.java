/*
 * Translates small 1-based integer codes into fixed names and back, and adds a few string-joining
 * helpers. The tables treat unknown codes differently: sourceName and policyStatusName throw,
 * while publishStateName and rejectReasonName return the text null.
 */
package online.norvador.app.plugins;

/**
 * Maps the integer codes of location sources, call handoff statuses and
 * publish decisions to their names, plus small string helpers.
 */
public abstract class CallStatusCodes {

    /**
     * Accepts codes 1 to 8 only; anything else, including 0, throws NullPointerException.
     */
    public static String sourceName(int value) {
        switch (value) {
            case 1: return "motion";
            case 2: return "network";
            case 3: return "wifi_rtt";
            case 4: return "gps";
            case 5: return "ip_geoip";
            case 6: return "orientation";
            case 7: return "prediction";
            case 8: return "cache";
            default: throw new NullPointerException();
        }
    }

    /**
     * Inverse of statusFromName for codes 1 to 4; any other value throws NullPointerException.
     */
    public static String policyStatusName(int value) {
        switch (value) {
            case 1: return "NONE";
            case 2: return "PENDING";
            case 3: return "HANDED_OFF";
            case 4: return "COMPENSATING";
            default: throw new NullPointerException();
        }
    }

    /**
     * Matching is case-sensitive, so pending in lower case is rejected with
     * IllegalArgumentException, and a null name throws NullPointerException.
     */
    public static int statusFromName(String statusValue) {
        if (statusValue == null) throw new NullPointerException("Name is null");
        if (statusValue.equals("NONE")) return 1;
        if (statusValue.equals("PENDING")) return 2;
        if (statusValue.equals("HANDED_OFF")) return 3;
        if (statusValue.equals("COMPENSATING")) return 4;
        throw new IllegalArgumentException(
                "No enum constant online.norvador.app.plugins.NativeCallHandoffPolicy.Status.".concat(statusValue));
    }

    /**
     * Source code 5, which sourceName maps to ip_geoip.
     */
    public static final int FALLBACK_SOURCE = 5;

    public static String publishStateName(int value) {
        switch (value) {
            case 1: return "PUBLISH_CONTINUOUS";
            case 2: return "PUBLISH_REACQUIRED";
            case 3: return "HOLD_INITIAL";
            case 4: return "HOLD_UNCERTAIN";
            case 5: return "HOLD_DISCONTINUITY";
            case 6: return "HOLD_REACQUIRING";
            case 7: return "WRONG_EPISODE";
            case 8: return "INVALID_SAMPLE";
            case 9: return "INVALID_CONFIG";
            case 10: return "DUPLICATE_OR_OUT_OF_ORDER";
            // String.valueOf on a null Object yields the four-character string null, not a null
            // reference.
            default: return String.valueOf((Object) null);
        }
    }

    public static String rejectReasonName(int value) {
        switch (value) {
            case 1: return "ACCEPT";
            case 2: return "REJECT_START_FAILED";
            case 3: return "REJECT_RESULTS_NOT_UPDATED";
            case 4: return "REJECT_INVALID_CLOCK";
            case 5: return "REJECT_TIMEOUT";
            default: return String.valueOf((Object) null);
        }
    }

    /**
     * String concatenation turns a null argument into the text null.
     */
    public static String concat2(String a, String b) { return a + b; }
    /**
     * Unlike concat2, new StringBuilder(a) throws NullPointerException when a is null.
     */
    public static String concat3(String a, String b, String c) { return new StringBuilder(a).append(b).append(c).toString(); }
    /**
     * Mutates the builder passed in and returns its whole content, including anything it already
     * held.
     */
    public static String appendBoth(StringBuilder a, String b, String c) { a.append(b); a.append(c); return a.toString(); }
    public static String concatPair(String a, String b) { return new StringBuilder(a).append(b).toString(); }
}
