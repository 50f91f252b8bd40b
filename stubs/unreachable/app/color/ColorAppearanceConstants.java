// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package app.color;

/** The colour-appearance constants ViewingConditions reads. */
public final class ColorAppearanceConstants {
    public static float[] whitePoint;
    public static float[][] rgbMatrix;

    public static float backgroundLuminance() {
        return 0f;
    }
}
