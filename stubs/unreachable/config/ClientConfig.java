// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package config;

/** The update client's configuration. */
public class ClientConfig {
}
