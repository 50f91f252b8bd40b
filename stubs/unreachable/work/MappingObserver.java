// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package work;

/**
 * The observer that maps each new value of its source on the task executor and posts the result
 * to the output live data.
 */
public class MappingObserver {
    public Object currentOutput;
    public Object workTaskExecutor;
    public Object lock;
    public Object mappingMethod;
    public Object outputLiveData;

    public MappingObserver(int kind) {
    }
}
