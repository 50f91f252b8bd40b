// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package text;

/** The default charset. */
public final class CharsetConstants {
    public static final java.nio.charset.Charset DEFAULT = java.nio.charset.StandardCharsets.UTF_8;
}
