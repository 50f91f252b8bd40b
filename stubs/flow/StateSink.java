// Stand-in for the RuStore app-update SDK's state sink (the SDK is not served by any registry
// here): what a state holder hands each new state to.
package flow;

public interface StateSink {
    void emit(Object value);
}
