/*
 * Immutable pair of millisecond bounds. The constructor does not check that start is at most end.
 */
package online.norvador.app.plugins;

public final class MillisRange {
	// [startMillis, endMillis]
	public final long startMillis;
	public final long endMillis;

	public MillisRange(long startMillis, long endMillis) {
		this.startMillis = startMillis;
		this.endMillis = endMillis;
	}
}
