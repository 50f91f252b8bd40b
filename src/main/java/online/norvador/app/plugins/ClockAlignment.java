package online.norvador.app.plugins;

/**
 * A clock check that passed: the ages of the reference and the earliest sample, the largest
 * sample deviation from the reference, the sample spread and the server offset, all in ms.
 */
public final class ClockAlignment {
    public final String source;
    public final long referenceAge;
    public final long sampleAge;
    public final long maxDeviation;
    public final long spread;
    public final long serverOffset;

    public ClockAlignment(String source, long referenceAge, long sampleAge, long maxDeviation, long spread, long serverOffset) {
        this.source = source;
        this.referenceAge = referenceAge;
        this.sampleAge = sampleAge;
        this.maxDeviation = maxDeviation;
        this.spread = spread;
        this.serverOffset = serverOffset;
    }
}
