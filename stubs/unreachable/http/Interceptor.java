// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package http;

/** An HTTP interceptor. */
public interface Interceptor {
    Response intercept(InterceptorChain chain);
}
