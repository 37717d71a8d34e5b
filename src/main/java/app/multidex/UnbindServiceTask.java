/*
 * Unbinds from the service, if one is set: it logs, unbinds the connection and reports the state
 * change while the service is still set. It then clears the service and finishes the unbind. With
 * no service it does nothing.
 */
package app.multidex;

final class UnbindServiceTask extends GuardedRunnable {
    final ServiceConnector connector;

    UnbindServiceTask(ServiceConnector connector) {
        this.connector = connector;
    }

    @Override
    public final void runGuarded() {
        if (this.connector.service != null) {
            this.connector.logger.log("Unbind from service.");
            this.connector.context.unbindService(this.connector.connection);
            ServiceConnector.notifyStateChanged(this.connector);
            this.connector.service = null;
            ServiceConnector.finishUnbind(this.connector);
        }

    }
}
