// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package download;

/** The file download whose call is settled. */
public class DownloadTask {
    public Object plugin;
    public Object directory;
    public Object call;
}
