/*
 * Single-method source of a value; SingletonProvider implements it.
 */
package app.multidex;

public interface Supplier {
    Object get();
}
