/*
 * Attaches one throwable to another with Throwable.addSuppressed, which throws on a null argument
 * or on self-suppression.
 */
package app.multidex;

final class SuppressedExceptionStrategy extends ThrowableStrategy {
    public SuppressedExceptionStrategy() {
    }

    @Override
    public final void addSuppressed(Throwable target, Throwable suppressed) {
        target.addSuppressed(suppressed);
    }
}
