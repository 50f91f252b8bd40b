// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package widget;

/** A view that takes a loaded typeface. */
public interface TypefaceTarget {
    void applyTypeface(android.graphics.Typeface typeface);
}
