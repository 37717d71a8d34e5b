package app.multidex;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds to a remote service on first use and runs tasks once it is bound. Its state is touched
 * only on handler's thread: the connection callbacks post BindTask and DisconnectTask there.
 */
final class ServiceConnector {
    final Context context;
    final Logger logger;
    final ServiceStub stub;
    final List pendingTasks = new ArrayList();
    final Handler handler;
    private final Intent intent;
    private final IBinder.DeathRecipient deathRecipient = this::onBinderDied;
    private boolean binding;
    ServiceConnection connection;
    IInterface service;

    ServiceConnector(Context context, String tag, Intent intent, ServiceStub stub) {
        this.context = context;
        this.logger = new Logger(tag);
        this.intent = intent;
        this.stub = stub;
        HandlerThread thread = new HandlerThread(tag, 10);
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    /**
     * Runs task now when bound; otherwise queues it and starts binding if that has not begun. If
     * binding cannot start, every queued task's listener gets the failure and the queue is cleared.
     */
    static void runTask(ServiceConnector connector, GuardedRunnable task) {
        if (connector.service == null && !connector.binding) {
            connector.logger.log("Initiate binding to the service.");
            connector.pendingTasks.add(task);
            connector.connection = new ConnectionHolder(connector);
            connector.binding = true;
            if (!connector.context.bindService(connector.intent, connector.connection, Context.BIND_AUTO_CREATE)) {
                connector.logger.log("Failed to bind to the service.");
                connector.binding = false;
                connector.failPendingTasks(new IllegalStateException("Failed to bind to the service."));
            }
        } else if (connector.binding) {
            connector.logger.log("Waiting to bind to the service.");
            connector.pendingTasks.add(task);
        } else {
            task.run();
        }
    }

    /**
     * Watches the bound service's binder, so that its death fails queued tasks.
     */
    static void notifyBound(ServiceConnector connector) {
        connector.logger.log("linkToDeath");
        try {
            connector.service.asBinder().linkToDeath(connector.deathRecipient, 0);
        } catch (RemoteException e) {
            Log.e(connector.logger.tag, "linkToDeath failed", e);
        }
    }

    /**
     * Binding has ended, either bound or unbound.
     */
    static void notifyStateChanged(ServiceConnector connector) {
        connector.binding = false;
    }

    static void notifyUnbinding(ServiceConnector connector) {
        connector.logger.log("unlinkToDeath");
        connector.service.asBinder().unlinkToDeath(connector.deathRecipient, 0);
    }

    static void finishUnbind(ServiceConnector connector) {
        connector.connection = null;
    }

    /**
     * Tasks still queued when the service dies fail; the disconnect itself arrives through
     * connection.
     */
    private void onBinderDied() {
        handler.post(() -> {
            logger.log("reportBinderDeath");
            failPendingTasks(new RemoteException(logger.tag + " : Binder has died."));
        });
    }

    private void failPendingTasks(Exception error) {
        for (Object pending : pendingTasks) {
            TaskCompletionSource listener = ((GuardedRunnable) pending).getListener();
            if (listener != null) {
                listener.trySetException(error);
            }
        }
        pendingTasks.clear();
    }

    static final class Logger {
        final String tag;

        Logger(String tag) {
            this.tag = tag;
        }

        void log(String message) {
            Log.i(tag, message);
        }
    }
}
