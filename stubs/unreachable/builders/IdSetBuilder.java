// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package builders;

import java.util.HashSet;
import java.util.Set;

/** A set builder. */
public class IdSetBuilder extends HashSet {
    public Set backing;
}
