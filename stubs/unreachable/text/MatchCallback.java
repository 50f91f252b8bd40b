// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package text;

/** The text-processing callback ExactMatchFilter implements. */
public interface MatchCallback {
    boolean handleMatch(CharSequence source, int start, int end, MatchMetadata dest);

    Object getResult();
}
