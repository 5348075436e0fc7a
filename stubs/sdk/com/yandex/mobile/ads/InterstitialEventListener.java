// Stand-in for the Yandex Mobile Ads SDK: interstitial callbacks; the stand-in only ever calls
// onInterstitialFailedToLoad.
package com.yandex.mobile.ads;

public interface InterstitialEventListener {
    void onInterstitialLoaded();

    void onInterstitialFailedToLoad(AdRequestError error);

    /** Empty implementation to subclass and override only what is needed. */
    class SimpleInterstitialEventListener implements InterstitialEventListener {
        @Override
        public void onInterstitialLoaded() {
        }

        @Override
        public void onInterstitialFailedToLoad(AdRequestError error) {
        }
    }
}
