/*
 * Kotlin one-argument function that ends the given job on the given SendMetricsEventJobService
 * with jobFinished and no reschedule, skipped while the service's d field is true. Its argument is
 * ignored and it returns Unit; both kind values take the same path.
 */
package metrics.job;

import android.app.job.JobParameters;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import ru.rustore.sdk.metrics.internal.presentation.SendMetricsEventJobService;

public final class MetricsJobFinisher extends Lambda implements Function1 {
    public final int kind;
    public final JobParameters parameters;
    public final SendMetricsEventJobService service;

    public MetricsJobFinisher(SendMetricsEventJobService service, JobParameters jobParameters, int kind) {
        // super(1) gives the lambda an arity of one argument.
        super(1);
        this.kind = kind;
        this.service = service;
        this.parameters = jobParameters;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0: {
                if (!service.d) {
                    service.jobFinished(parameters, false);
                }
                return Unit.INSTANCE;
            }
            default: {
                if (!service.d) {
                    service.jobFinished(parameters, false);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
