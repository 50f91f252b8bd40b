/*
 * Holds two geolocation results and a kind so a LocationCondition can run the comparison later:
 * evaluate sends kind 0 to SmartLocationPlugin.checkPrimaryCondition and every other kind to
 * checkAlternateCondition, passing the stored plugin and both results in their constructor order.
 */
package online.norvador.app.plugins;

import app.location.GeolocationResult;

public final class SmartLocationCheck implements LocationCondition {
    public final GeolocationResult first;
    public final GeolocationResult second;
    public final int kind;
    public final SmartLocationPlugin plugin;

    public SmartLocationCheck(SmartLocationPlugin plugin, GeolocationResult first, GeolocationResult second, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.first = first;
        this.second = second;
    }

    @Override  // online.norvador.app.plugins.LocationCondition
    public final boolean evaluate() {
        switch(this.kind) {
            case 0: {
                return SmartLocationPlugin.checkPrimaryCondition(this.plugin, this.first, this.second);
            }
            default:
                return SmartLocationPlugin.checkAlternateCondition(this.plugin, this.first, this.second);
        }
    }
}
