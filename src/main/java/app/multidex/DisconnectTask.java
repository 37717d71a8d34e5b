/*
 * Handles a disconnect. It notifies the connector of unbinding while the service is still set,
 * clears the service, and then reports the state change.
 */
package app.multidex;

final class DisconnectTask extends GuardedRunnable {
    final ConnectionHolder holder;

    DisconnectTask(ConnectionHolder connectionHolder) {
        holder = connectionHolder;
    }

    @Override
    public final void runGuarded() {
        ServiceConnector.notifyUnbinding(this.holder.connector);
        this.holder.connector.service = null;
        ServiceConnector.notifyStateChanged(this.holder.connector);
    }
}
