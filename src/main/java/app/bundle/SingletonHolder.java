/*
 * Holds the one shared BundleStoreProvider, created at class initialization.
 */
package app.bundle;

abstract class SingletonHolder {
    static final BundleStoreProvider INSTANCE = new BundleStoreProvider();
}
