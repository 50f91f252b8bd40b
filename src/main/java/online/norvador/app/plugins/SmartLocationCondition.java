package online.norvador.app.plugins;

// Runs one of two SmartLocationPlugin checks for a location sample, selected by kind.
public final class SmartLocationCondition implements LocationCondition {
    public final int kind;
    public final SmartLocationPlugin plugin;
    public final LocationSample target;

    public SmartLocationCondition(SmartLocationPlugin scheduler, LocationSample oldestSavedSample, int kind) {
        this.kind = kind;
        this.plugin = scheduler;
        this.target = oldestSavedSample;
    }

    @Override // online.norvador.app.plugins.LocationCondition
    public final boolean evaluate() {
        // Kind 0 checks target as the oldest saved sample, and any other kind checks it as a
        // server sample. Plugin and sample are fixed at construction.
        switch (this.kind) {
            case 0:
                SmartLocationPlugin scheduler = this.plugin;
                LocationSample oldestSavedSampleAtExecute = this.target;
                return SmartLocationPlugin.checkOldestSavedSample(scheduler, oldestSavedSampleAtExecute);
            default:
                SmartLocationPlugin scheduler2 = this.plugin;
                LocationSample server = this.target;
                return SmartLocationPlugin.checkServerSample(scheduler2, server);
        }
    }
}
