// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package http;

/** An HTTP request. */
public class Request {
    public Builder newBuilder() {
        return null;
    }

    /** An HTTP request builder. */
    public static class Builder {
        public void header(String name, String value) {
        }

        public Request build() {
            return null;
        }
    }
}
