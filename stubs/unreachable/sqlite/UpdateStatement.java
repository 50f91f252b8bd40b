// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package sqlite;

/** A compiled update statement. */
public class UpdateStatement {
    public int execute() {
        return 0;
    }
}
