// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package datastore;

/** A data store transform. */
public class UpdateTransform implements kotlin.jvm.functions.Function2 {
    public UpdateTransform(kotlin.jvm.functions.Function2 transform, Object state, int kind) {
    }

    @Override
    public Object invoke(Object first, Object second) {
        return null;
    }
}
