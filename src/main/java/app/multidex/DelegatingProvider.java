/*
 * Provider whose target is attached once after creation. get() forwards to that target and throws
 * IllegalStateException until it is set.
 */
package app.multidex;

public final class DelegatingProvider implements Provider {
    private Provider delegate;

    /**
     * The target must be a DelegatingProvider or the cast fails, and a second call on the same
     * target throws IllegalStateException.
     */
    public static void setDelegate(Provider target, Provider delegate) {
        ReflectionHelper.checkNotNull(delegate);
        DelegatingProvider provider = (DelegatingProvider)target;
        if (provider.delegate != null) {
            throw new IllegalStateException();
        } else {
            provider.delegate = delegate;
        }
    }

    @Override
    public final Object get() {
        Provider current = this.delegate;
        if (current != null) {
            return current.get();
        } else {
            throw new IllegalStateException();
        }
    }
}
