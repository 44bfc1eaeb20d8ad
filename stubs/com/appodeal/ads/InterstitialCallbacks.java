package com.appodeal.ads;

/** Stand-in for Appodeal's interstitial callbacks (an ad service, not served here). */
public interface InterstitialCallbacks {

    void onInterstitialLoaded(boolean isPrecache);

    void onInterstitialFailedToLoad();

    void onInterstitialShown();

    void onInterstitialClicked();

    void onInterstitialClosed();
}
