// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package sets;

/** Set helpers. */
public final class SetUtils {
    public static builders.IdSetBuilder build(builders.IdSetBuilder builder) {
        return builder;
    }
}
