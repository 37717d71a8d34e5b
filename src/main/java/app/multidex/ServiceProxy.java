package app.multidex;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of IInAppReviewService for a binder in another process.
 */
final class ServiceProxy extends RemoteServiceClient implements ReviewService {
    ServiceProxy(IBinder binder) {
        super(binder, "com.google.android.play.core.inappreview.protocol.IInAppReviewService");
    }

    /**
     * Call code 2; params is written as a presence flag followed by the Bundle.
     */
    @Override
    public final void launchReviewFlow(String packageName, Bundle params, ReviewCallback callback) throws RemoteException {
        Parcel parcel = obtainParcel();
        parcel.writeString(packageName);
        if (params == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            params.writeToParcel(parcel, 0);
        }
        parcel.writeStrongInterface(callback);
        transact(2, parcel);
    }
}
