package app.multidex;

/**
 * How SuppressedExceptionHelper attaches a suppressed exception.
 */
abstract class ThrowableStrategy {
    public abstract void addSuppressed(Throwable target, Throwable suppressed);
}
