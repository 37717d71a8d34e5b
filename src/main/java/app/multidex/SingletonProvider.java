/*
 * Memoizing provider: the first get() calls the wrapped provider under a lock, caches the result
 * and drops the delegate. A private sentinel marks the empty state, so even a null result is
 * cached.
 */
package app.multidex;

public final class SingletonProvider implements Provider, Supplier {
    private static final Object UNINITIALIZED = new Object();
    private volatile Object instance;
    private volatile Provider delegate;

    private SingletonProvider(Provider delegate) {
        this.instance = UNINITIALIZED;
        this.delegate = delegate;
    }

    /**
     * A provider that is already memoized is returned as it is rather than wrapped twice.
     */
    public static Provider wrap(Provider provider) {
        ReflectionHelper.checkNotNull(provider);
        return (Provider)(provider instanceof SingletonProvider ? provider : new SingletonProvider(provider));
    }

    public static Supplier asSingleton(Provider provider) {
        // Any Supplier is returned unchanged; the null check runs only after the instanceof test.
        if (provider instanceof Supplier) {
            return (Supplier)provider;
        } else {
            ReflectionHelper.checkNotNull(provider);
            return new SingletonProvider(provider);
        }
    }

    @Override
    public final Object get() {
        Object result = this.instance;
        Object uninitialized = UNINITIALIZED;
        // The volatile read skips locking once a value is set. The second read under the lock
        // stops two threads from both calling the delegate.
        if (result == uninitialized) {
            synchronized(this) {
                result = this.instance;
                if (result == uninitialized) {
                    result = this.delegate.get();
                    Object current = this.instance;
                    // The lock is reentrant, so a delegate that calls get() on the same thread can
                    // store a value first. If that inner value X differs from the outer result Y,
                    // this throws.
                    if (current != UNINITIALIZED && current != result) {
                        String previous = String.valueOf(current);
                        String created = String.valueOf(result);
                        int capacity = previous.length() + 118 + created.length();
                        StringBuilder message = new StringBuilder(capacity);
                        message.append("Scoped provider was invoked recursively returning different results: ");
                        message.append(previous);
                        message.append(" & ");
                        message.append(created);
                        message.append(". This is likely due to a circular dependency.");
                        throw new IllegalStateException(message.toString());
                    }

                    this.instance = result;
                    // Once instance holds a value, the delegate is never read again.
                    this.delegate = null;
                }
            }
        }

        return result;
    }
}
