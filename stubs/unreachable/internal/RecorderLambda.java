// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package internal;

/** A recorder callback chosen by kind. */
public class RecorderLambda {
    public RecorderLambda(MetricsRecorder recorder, int kind) {
    }
}
