package online.norvador.app.plugins;

// Runs one of two SmartLocationPlugin checks for a location sample, selected by kind.
public final class SmartLocationCondition implements LocationCondition {
    public final int kind;
    public final SmartLocationPlugin plugin;
    public final LocationSample sample;

    public SmartLocationCondition(SmartLocationPlugin plugin, LocationSample sample, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.sample = sample;
    }

    @Override // online.norvador.app.plugins.LocationCondition
    public final boolean evaluate() {
        // Kind 0 checks the sample as the oldest saved sample, and any other kind checks it as a
        // server sample. Plugin and sample are fixed at construction.
        switch (this.kind) {
            case 0:
                return SmartLocationPlugin.checkOldestSavedSample(this.plugin, this.sample);
            default:
                return SmartLocationPlugin.checkServerSample(this.plugin, this.sample);
        }
    }
}
