package online.norvador.app.plugins;

public final class TimeWindowFilter {
    public final long minTimeMs;
    public final String sourceName;
    public final long minIntervalMs;
    public final int sourceCode;

    public TimeWindowFilter(int sourceCode, long minTimeMs, long minIntervalMs, String sourceName) {
        // Negative times are clamped to 0, so -500 is stored as 0.
        this.minTimeMs = Math.max(0L, minTimeMs);
        this.sourceName = NorvaDorUtils.trimToNull(sourceName);
        this.minIntervalMs = Math.max(0L, minIntervalMs);
        // A code of 0 is stored as 1.
        this.sourceCode = sourceCode == 0 ? 1 : sourceCode;
    }

    /**
     * Matches only when the provider equals sourceName. A filter built with code 0 or 1 never
     * matches, because both are stored as 1. A null sourceName never matches either.
     */
    public boolean matches(String provider) {
        String normalized = NorvaDorUtils.trimToNull(provider);
        return normalized != null
            && normalized.equals(sourceName)
            && sourceCode != 1;
    }
}
