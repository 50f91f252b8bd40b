// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package emoji;

/** The emoji loader that loads the default font config in the background. */
public class BackgroundLoader {
    public android.content.Context context;
}
