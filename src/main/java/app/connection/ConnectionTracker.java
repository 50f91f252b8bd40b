/*
 * Process-wide tracker for Android service bindings, obtained through getInstance. bind refuses
 * targets in stopped packages, binds UntrackedConnection instances directly, and records every
 * other connection in a concurrent map before binding, dropping the record when binding fails.
 * unbind looks up that record so the stored connection is the one unbound, and always clears it
 * afterwards.
 */
package app.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.wrappers.Wrappers;

import common.UntrackedConnection;

public final class ConnectionTracker {

    public static volatile ConnectionTracker instance = null;
    public static final Object lock = new Object();

    /**
     * Keys and values are the same connections; since lookups use equals, the value is the first
     * instance registered among equal ones.
     */
    public final ConcurrentHashMap connections;

    public ConnectionTracker() {
        connections = new ConcurrentHashMap<>();
    }

    public static ConnectionTracker getInstance() {
        // Double-checked locking: the volatile field lets the unlocked read see a fully built
        // tracker, and the second check under the lock stops two threads from each creating one.
        if(instance == null) {
            synchronized (lock) {
                if(instance == null) {
                    instance = new ConnectionTracker();
                }
            }
        }

        ConnectionTracker tracker = instance;
        Preconditions.checkNotNull(tracker);
        return tracker;
    }

    public final boolean bind(Context context, String label, Intent intent, ServiceConnection serviceConnection, int flags, Executor executor) {
        ComponentName component = intent.getComponent();
        boolean stopped = false;
        // Only intents with an explicit component are checked; a package that cannot be found
        // counts as not stopped and binding goes ahead.
        if (component != null) {
            try {
                ApplicationInfo applicationInfo = Wrappers.packageManager(context).getApplicationInfo(component.getPackageName(), 0);
                // 0x200000 marks a package in the stopped state
                if ((applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0) {
                    stopped = true;
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        if (stopped) {
            Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
            return false;
        } else if (serviceConnection instanceof UntrackedConnection) {
            // The executor form of bindService needs API 29; below that, or with no executor, the
            // flags form is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && executor != null) {
                return context.bindService(intent, flags, executor, serviceConnection);
            }
            return context.bindService(intent, serviceConnection, flags);
        } else {
            ConcurrentHashMap map = this.connections;
            // putIfAbsent keeps an earlier equal connection; a different but equal instance only
            // logs a warning, and binding still proceeds.
            ServiceConnection existing = (ServiceConnection) map.putIfAbsent(serviceConnection, serviceConnection);
            if (!(existing == null || serviceConnection == existing)) {
                Log.w("ConnectionTracker", String.format("Duplicate binding with the same ServiceConnection: %s, %s, %s.", serviceConnection, label, intent.getAction()));
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (executor != null) {
                        boolean bound = context.bindService(intent, flags, executor, serviceConnection);
                        // A false result means no binding exists, so the record added above is
                        // removed and a later unbind of this connection takes the unrecorded path.
                        if (!bound) {
                            map.remove(serviceConnection, serviceConnection);
                        }
                        return bound;
                    }
                }
                boolean bound = context.bindService(intent, serviceConnection, flags);
                if (!bound) {
                    map.remove(serviceConnection, serviceConnection);
                }
                return bound;
            } catch (Throwable t) {
                // The record is also dropped when bindService throws, and the throwable is
                // rethrown unchanged.
                map.remove(serviceConnection, serviceConnection);
                throw t;
            }
        }
    }

    public final void unbind(Context context, ServiceConnection serviceConnection) {
        if (serviceConnection instanceof UntrackedConnection) {
            // Errors from unbindService, such as for a connection that is not registered, are
            // ignored, so repeated unbind calls do not throw.
            try {
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException ignored) {
            }
        } else if (this.connections.containsKey(serviceConnection)) {
            try {
                // Unbinds the stored instance rather than the argument, and the finally removes
                // the record even when unbindService throws something not caught here.
                ServiceConnection tracked = (ServiceConnection) this.connections.get(serviceConnection);
                try {
                    context.unbindService(tracked);
                } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException e) {
                }
            } finally {
                this.connections.remove(serviceConnection);
            }
        } else {
            try {
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException ignored) {
            }
        }
    }
}
