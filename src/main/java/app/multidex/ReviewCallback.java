/*
 * Binder interface through which a result Bundle is delivered.
 */
package app.multidex;

import android.os.Bundle;
import android.os.IInterface;

public interface ReviewCallback extends IInterface {
    void onResult(Bundle result);
}
