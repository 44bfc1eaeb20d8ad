package com.appodeal.ads;

import android.app.Activity;

/**
 * Stand-in for the Appodeal ad service (not served here). There is no ad network: nothing is ever
 * loaded, so no interstitial is shown and no callback fires.
 */
public class Appodeal {

    public static final int INTERSTITIAL = 3;

    private static InterstitialCallbacks interstitialCallbacks;

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static boolean isLoaded(int adType) {
        return false;
    }

    public static boolean show(Activity activity, int adType) {
        return isLoaded(adType);
    }
}
