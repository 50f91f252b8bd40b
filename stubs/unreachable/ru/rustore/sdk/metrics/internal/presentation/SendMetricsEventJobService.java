// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package ru.rustore.sdk.metrics.internal.presentation;

/** The metrics SDK's job service. */
public abstract class SendMetricsEventJobService extends android.app.job.JobService {
    public boolean d;
    public n9.a_2 b;
}
