/*
 * Synchronized key/value store filled from Bundles, where the first non-null value seen for a key
 * wins.
 */
package app.bundle;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class BundleStore {

    private final Map values = new HashMap();

    /**
     * Null values are skipped and stored keys are never overwritten, so merging {a=1} and then
     * {a=2} leaves a=1.
     */
    public final synchronized void mergeBundle(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value != null && values.get(key) == null) {
                values.put(key, value);
            }
        }
    }

    /**
     * Absence, or any non-Boolean value under this key, reads as false.
     */
    public final synchronized boolean isUsingExtractorStream() {
        return values.get("usingExtractorStream") instanceof Boolean ? (Boolean) values.get("usingExtractorStream") : false;
    }
}
