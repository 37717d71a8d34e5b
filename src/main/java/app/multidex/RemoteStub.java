/*
 * Server-side binder base that attaches itself as the local interface and checks the interface
 * token on ordinary calls. It then passes each call's code and data to handleTransaction.
 */
package app.multidex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteStub extends Binder implements IInterface {

    protected RemoteStub(String descriptor) {
        this.attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return (IBinder) this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above 16777215, Binder's last user call code, go first to Binder's own handler.
        // Codes it leaves unhandled still reach handleTransaction, without a token check.
        if (code > 16777215) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(this.getInterfaceDescriptor());
        }

        return this.handleTransaction(code, data);
    }

    protected abstract boolean handleTransaction(int code, Parcel data) throws RemoteException;
}
