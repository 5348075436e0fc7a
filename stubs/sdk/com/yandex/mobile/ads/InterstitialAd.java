// Stand-in for the Yandex Mobile Ads SDK: an interstitial that never has an ad. loadAd answers
// with onInterstitialFailedToLoad on the main looper, as a real "no fill" would; show does nothing.
package com.yandex.mobile.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private InterstitialEventListener listener;

    public InterstitialAd(Context context) {
    }

    public void setBlockId(String blockId) {
    }

    public void setInterstitialEventListener(InterstitialEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        final InterstitialEventListener l = listener;
        if (l == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onInterstitialFailedToLoad(new AdRequestError("no ad (stand-in)"));
            }
        });
    }

    public void show() {
    }
}
