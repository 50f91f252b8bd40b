/*
 * Runnable that forwards a stored delay to one of two SmartLocationPlugin static routines, picked
 * by an integer selector, so a single class serves both posted tasks.
 */
package online.norvador.app.plugins;

public final class DeferredActionRunner implements Runnable {
    /**
     * Passed through unchanged to whichever routine the selector picks.
     */
    public final long delayMillis;
    public final com.getcapacitor.Plugin target;
    public final int selector;

  public DeferredActionRunner(com.getcapacitor.Plugin target, long delayMillis, int selector) {
    this.selector = selector;
    this.target = target;
    this.delayMillis = delayMillis;
  }

  @Override
  public final void run() {
      // Selectors 0 and 1 need a SmartLocationPlugin target, or the cast throws
      // ClassCastException. Any other value does nothing.
      switch(this.selector) {
          case 0:
              SmartLocationPlugin.runGpsWatchdog((SmartLocationPlugin)this.target,this.delayMillis);
              return;
          case 1:
              SmartLocationPlugin.retryGpsUpdates((SmartLocationPlugin)this.target,this.delayMillis);
              return;
      }
  }
}
