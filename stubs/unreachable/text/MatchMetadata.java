// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package text;

/** The span metadata whose flags ExactMatchFilter sets. */
public class MatchMetadata {
    public int flags;
}
