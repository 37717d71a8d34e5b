/*
 * Binder interface that asks a remote service to start a review flow for a package, with
 * parameters and a result callback.
 */
package app.multidex;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface ReviewService extends IInterface {
    void launchReviewFlow(String packageName, Bundle params, ReviewCallback callback) throws RemoteException;
}
