/*
 * Three background modes; no behaviour per value is defined here.
 */
package online.norvador.app.plugins;

public enum BackgroundMode {
  ENABLE,
  KEEP_RUNNING,
  WITHOUT_BACKGROUND
}
