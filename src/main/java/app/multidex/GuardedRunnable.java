package app.multidex;

import t3.CompletionSource;

public abstract class GuardedRunnable implements Runnable {
    private final CompletionSource listener;

    GuardedRunnable() {
        this.listener = null;
    }

    public GuardedRunnable(CompletionSource listener) {
        this.listener = listener;
    }

    protected abstract void runGuarded();

    final CompletionSource getListener() {
        return this.listener;
    }

    @Override
    public final void run() {
        // An Exception goes to the listener if one is set and is dropped otherwise; an Error still
        // propagates.
        try {
            runGuarded();
        } catch (Exception e) {
            CompletionSource current;
            if ((current = this.listener) != null) {
                current.setException(e);
            }
        }

    }
}
