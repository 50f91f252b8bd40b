package online.norvador.app.plugins;

public final class TimeRange2 {
	// [startMillis, endMillis]
	public final long startMillis;
	public final long endMillis;

	/**
	 * Values are stored exactly as given, with no checks on order or range.
	 */
	public TimeRange2(long startMillis, long endMillis) {
		this.startMillis = startMillis;
		this.endMillis = endMillis;
	}
}
