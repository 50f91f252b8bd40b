/*
 * Empty interface with no methods; WorkBundle is the implementer shown here.
 */
package online.norvador.app.plugins;

public interface Marker {}
