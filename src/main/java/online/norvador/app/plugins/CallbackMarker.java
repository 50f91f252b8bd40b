/*
 * Empty marker interface; CallbackHolder keeps one next to its callback.
 */
package online.norvador.app.plugins;

public interface CallbackMarker {}
