/*
 * Each service callback is logged through the connector's logger and then posted to the
 * connector's handler. A connect posts a BindTask that carries the binder and a DisconnectTask for
 * a disconnect, so the work runs on the handler's thread rather than inside the binding callback.
 */
package app.multidex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The connector's ServiceConnection: hands each callback to the connector's thread.
 */
final class ConnectionHolder implements ServiceConnection {
    final ServiceConnector connector;

    ConnectionHolder(ServiceConnector connector) {
        this.connector = connector;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        connector.logger.log("ServiceConnectionImpl.onServiceConnected(" + name + ")");
        connector.handler.post(new BindTask(this, binder));
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        connector.logger.log("ServiceConnectionImpl.onServiceDisconnected(" + name + ")");
        connector.handler.post(new DisconnectTask(this));
    }
}
