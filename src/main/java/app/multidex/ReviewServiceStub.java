/*
 * Abstract binder stub for ReviewService; subclasses implement the service method and
 * handleTransaction.
 */
package app.multidex;

import android.os.IBinder;
import android.os.IInterface;

public abstract class ReviewServiceStub extends RemoteStub implements ReviewService {

    /**
     * Returns null for a null binder, and the same-process object if it already implements
     * ReviewService. Otherwise it returns a ServiceProxy around the binder.
     */
    public static ReviewService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        } else {
            IInterface iInterface = binder.queryLocalInterface("com.google.android.play.core.inappreview.protocol.IInAppReviewService");
            return iInterface instanceof ReviewService ? (ReviewService) iInterface : new ServiceProxy(binder);
        }
    }
    protected ReviewServiceStub() {
        super((String) null);
    }

}
