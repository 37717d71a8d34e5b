/*
 * Turns an IBinder into a typed interface object.
 */
package app.multidex;

import android.os.IBinder;

public interface ServiceStub {
    Object asInterface(IBinder iBinder);
}
