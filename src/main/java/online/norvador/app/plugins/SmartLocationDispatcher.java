/*
 * ResultListener that routes location events by selector: 0 goes to the primary handler and every
 * other value goes to the secondary one, both with the stored plugin.
 */
package online.norvador.app.plugins;

public final class SmartLocationDispatcher implements ResultListener {
    public final int selector;
    public final SmartLocationPlugin plugin;

  public SmartLocationDispatcher(SmartLocationPlugin plugin, int selector) {
    this.selector = selector;
    this.plugin = plugin;
  }

  @Override
  public final void onResult(LocationEvent event) {
      switch(this.selector) {
          case 0:
              SmartLocationPlugin.handlePrimaryLocationEvent(this.plugin,event);
              return;
          default:
              SmartLocationPlugin.handleSecondaryLocationEvent(this.plugin,event);
      }
  }
}
