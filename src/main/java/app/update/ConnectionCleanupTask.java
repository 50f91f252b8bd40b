/*
 * A no-argument callback that removes its connection from the registry's connections collection
 * through CollectionUtils.remove and returns Unit. Every kind value runs the same removal, so kind
 * only tells instances apart.
 */
package app.update;

import collections.CollectionUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConnectionCleanupTask extends Lambda implements Function0 {
    public final int kind;
    public final ConnectionRegistry registry;
    public final RegisteredConnection connection;

    /**
     * super(0) declares arity zero for the Kotlin lambda base; kind is stored but does not change
     * what invoke does.
     */
    public ConnectionCleanupTask(ConnectionRegistry registry, RegisteredConnection connection, int kind) {
        super(0);
        this.kind = kind;
        this.registry = registry;
        this.connection = connection;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                ConnectionRegistry registry = this.registry;
                // getClass() dereferences the registry, so a null registry fails here with a
                // NullPointerException before the removal is tried.
                registry.getClass();
                CollectionUtils.remove(registry.connections, this.connection);
                return Unit.INSTANCE;
            }
            case 1: {
                ConnectionRegistry registry = this.registry;
                registry.getClass();
                CollectionUtils.remove(registry.connections, this.connection);
                return Unit.INSTANCE;
            }
            case 2: {
                ConnectionRegistry registry = this.registry;
                registry.getClass();
                CollectionUtils.remove(registry.connections, this.connection);
                return Unit.INSTANCE;
            }
            default: {
                ConnectionRegistry registry = this.registry;
                registry.getClass();
                CollectionUtils.remove(registry.connections, this.connection);
                return Unit.INSTANCE;
            }
        }
    }
}
