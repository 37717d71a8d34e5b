/*
 * Handles a newly arrived binder: it becomes the connector's service interface and the bound and
 * state-change notifications fire. Then the tasks queued meanwhile are run and cleared.
 */
package app.multidex;

import android.os.IBinder;
import android.os.IInterface;

import java.util.Iterator;

final class BindTask extends GuardedRunnable {
    final ConnectionHolder holder;
    final IBinder binder;

    BindTask(ConnectionHolder connectionHolder, IBinder iBinder) {
        this.holder = connectionHolder;
        this.binder = iBinder;
    }

    @Override
    public final void runGuarded() {
        ServiceConnector connector = this.holder.connector;
        IInterface service = (IInterface) connector.stub.asInterface(binder);
        connector.service = service;
        ServiceConnector.notifyBound(this.holder.connector);
        ServiceConnector.notifyStateChanged(this.holder.connector);
        // The service is stored before these run, so each queued task sees it. If one task throws,
        // the remaining tasks and the clear are skipped, and run() drops the exception because
        // there is no listener.
        Iterator iterator = this.holder.connector.pendingTasks.iterator();

        while (iterator.hasNext()) {
            Runnable task = (Runnable) iterator.next();
            task.run();
        }

        this.holder.connector.pendingTasks.clear();
    }
}
