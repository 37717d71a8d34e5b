/*
 * Runs a task through ServiceConnector.runTask. Because this task has a listener, exceptions
 * thrown there are set on that TaskCompletionSource.
 */
package app.multidex;

import com.google.android.gms.tasks.TaskCompletionSource;

final class UnbindTask extends GuardedRunnable {
    final GuardedRunnable task;
    final ServiceConnector connector;

    UnbindTask(ServiceConnector connector, TaskCompletionSource listener, GuardedRunnable task) {
        super(listener);
        this.connector = connector;
        this.task = task;
    }

    @Override
    public final void runGuarded() {
        ServiceConnector.runTask(connector, task);
    }
}
