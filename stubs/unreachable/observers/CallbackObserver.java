// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package observers;

/** An observer made of two callbacks. */
public class CallbackObserver implements reactive.Subscriber {
    public CallbackObserver(internal.RecorderLambda onSuccess, internal.RecorderLambda onError) {
    }

    @Override
    public void onSuccess(Object value) {
    }

    @Override
    public void onSubscribe(reactive.Subscription subscription) {
    }

    @Override
    public void onError(Throwable error) {
    }
}
