package stubs.ads;

import android.app.Activity;

/**
 * Stand-in for the interstitial ad SDK, which is not rebuilt here: an ad is never loaded, so
 * show() shows nothing.
 */
public final class InterstitialAdStandIn {

    public InterstitialAdStandIn(Activity activity) {
    }

    /** No ad is ever loaded. */
    public boolean isLoaded() {
        return false;
    }

    /** Shows nothing. */
    public void show() {
    }
}
