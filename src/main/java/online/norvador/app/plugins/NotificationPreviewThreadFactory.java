/*
 * Names every thread "notification-preview" and marks it daemon, so pending preview work never
 * keeps the JVM alive.
 */
package online.norvador.app.plugins;

import java.util.concurrent.ThreadFactory;

public final class NotificationPreviewThreadFactory implements ThreadFactory {
  @Override
  public final Thread newThread(Runnable runnable) {
    Thread thread = new Thread(runnable, "notification-preview");
    thread.setDaemon(true);
    return thread;
  }
}
