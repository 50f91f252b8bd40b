// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package client;

/** The update service client. */
public class ServiceClient {
}
