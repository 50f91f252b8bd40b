/*
 * Empty marker interface; implementing it adds no methods or behaviour.
 */
package online.norvador.app.plugins;

public interface PluginMarker {}
