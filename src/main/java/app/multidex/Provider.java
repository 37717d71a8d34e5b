/*
 * Supplies an object on demand; whether a call creates a new one depends on the implementation.
 */
package app.multidex;

public interface Provider {
    Object get();
}
