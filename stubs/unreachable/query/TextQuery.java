// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package query;

/** A plain SQL query. */
public class TextQuery {
    public TextQuery(int kind, String sql) {
    }
}
