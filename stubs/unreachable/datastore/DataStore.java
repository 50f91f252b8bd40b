// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package datastore;

/** A data store. */
public interface DataStore {
    kotlinx.coroutines.flow.Flow getData();

    Object updateData(kotlin.jvm.functions.Function2 transform, kotlin.coroutines.Continuation continuation);
}
