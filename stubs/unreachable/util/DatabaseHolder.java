// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package util;

/** Holds the lazily opened metrics database. */
public class DatabaseHolder {
    public Object database;
}
