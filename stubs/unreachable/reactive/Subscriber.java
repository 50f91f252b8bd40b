// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package reactive;

/** A subscriber of a task. */
public interface Subscriber {
    void onSuccess(Object value);

    void onSubscribe(Subscription subscription);

    void onError(Throwable error);
}
