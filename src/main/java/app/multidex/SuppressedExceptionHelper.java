package app.multidex;

final class SuppressedExceptionHelper {
    private static final ThrowableStrategy STRATEGY = new SuppressedExceptionStrategy();

    private SuppressedExceptionHelper() {
    }

    static void addSuppressed(Throwable target, Throwable suppressed) {
        STRATEGY.addSuppressed(target, suppressed);
    }
}
