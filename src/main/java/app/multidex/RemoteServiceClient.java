/*
 * Client-side base for one-way binder calls. obtainParcel starts a request carrying the interface
 * token, and transact sends the request and recycles it.
 */
package app.multidex;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteServiceClient implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    protected RemoteServiceClient(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    protected final Parcel obtainParcel() {
        Parcel parcel = Parcel.obtain();
        // The receiving stub's enforceInterface checks this token before handling the call.
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    protected final void transact(int code, Parcel parcel) throws RemoteException {
        try {
            // With FLAG_ONEWAY and no reply parcel, the call returns without a result. The parcel
            // is recycled even on failure, so callers must not reuse it.
            remote.transact(code, parcel, (Parcel) null, IBinder.FLAG_ONEWAY);
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }
}
