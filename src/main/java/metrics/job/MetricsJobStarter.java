package metrics.job;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import n9.x_2;

import ru.rustore.sdk.metrics.internal.presentation.SendMetricsEventJobService;

public final class MetricsJobStarter extends Lambda implements Function0 {
    public final int kind;
    public final SendMetricsEventJobService service;

    public MetricsJobStarter(SendMetricsEventJobService service, int kind) {
        super(0);
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        // Kind 0 returns the n9.a_2.o.a result for the service; any other kind runs the default
        // branch and returns the unit.
        switch (this.kind) {
            case 0:
                return n9.a_2.o.a(this.service);
            default:
                ((x_2) ((n9.a_2) this.service.b.a()).k.a()).a();
                return Unit.INSTANCE;
        }
    }
}
