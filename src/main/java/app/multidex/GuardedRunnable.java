/*
 * Runnable base that calls runGuarded() and routes any Exception to an optional
 * TaskCompletionSource instead of the caller.
 */
package app.multidex;

import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class GuardedRunnable implements Runnable {
    private final TaskCompletionSource listener;

    /**
     * Subclasses built with this constructor have no listener, so their exceptions are dropped.
     */
    GuardedRunnable() {
        this.listener = null;
    }

    public GuardedRunnable(TaskCompletionSource listener) {
        this.listener = listener;
    }

    protected abstract void runGuarded();

    final TaskCompletionSource getListener() {
        return this.listener;
    }

    @Override
    public final void run() {
        try {
            runGuarded();
        } catch (Exception e) {
            TaskCompletionSource current;
            if ((current = this.listener) != null) {
                current.setException(e);
            }
        }

    }
}
