/*
 * Immutable pair of start and end longs; nothing checks start <= end.
 */
package online.norvador.app.plugins;

public final class TimeRange {
    public final long start;
    public final long end;

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
