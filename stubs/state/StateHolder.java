// Stand-in for the RuStore app-update SDK's install-state holder (the SDK is not served by any
// registry here): the current state, the lock it changes under and the sink each change goes to.
package state;

import flow.StateSink;

public final class StateHolder {
    public final Object lock = new Object();
    public Object value;
    public StateSink sink;
    /** Read only by analytics.TypedAction, which no job reaches. */
    public Object name;

    public StateHolder(Object initialValue) {
        this.value = initialValue;
    }
}
