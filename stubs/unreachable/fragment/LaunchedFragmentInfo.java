// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package fragment;

/** A pending permission request. */
public class LaunchedFragmentInfo {
    public String who;
    public int requestCode;
}
