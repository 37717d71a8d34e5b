/*
 * Provider whose get() builds a new, empty BundleStore on every call, so stores are never shared
 * through it.
 */
package app.bundle;

import app.multidex.Provider;

public final class BundleStoreProvider implements Provider {
    public BundleStoreProvider() {
    }

    /**
     * The shared provider is created when SingletonHolder is first initialized.
     */
    public static BundleStoreProvider getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static BundleStore createBundleStore() {
        return new BundleStore();
    }

    @Override
    public final Object get() {
        return createBundleStore();
    }
}
