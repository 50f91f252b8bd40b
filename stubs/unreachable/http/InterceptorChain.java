// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package http;

/** An interceptor chain. */
public class InterceptorChain {
    public Request request;

    public Response proceed(Request request) {
        return null;
    }
}
