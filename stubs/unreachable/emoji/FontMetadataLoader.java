// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package emoji;

/** The font metadata loader's lock and executor. */
public class FontMetadataLoader {
    public final Object lock = new Object();
    public java.util.concurrent.Executor executor;
}
