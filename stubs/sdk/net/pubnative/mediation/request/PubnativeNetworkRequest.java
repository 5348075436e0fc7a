// Stand-in for the PubNative mediation SDK (not served by any registry here): a request that
// never has an ad. start answers with onPubnativeNetworkRequestFailed on the main looper, as a
// real "no fill" would.
package net.pubnative.mediation.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.pubnative.mediation.request.model.PubnativeAdModel;

public class PubnativeNetworkRequest {

    public void start(Context context, String appToken, String placementName, final Listener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPubnativeNetworkRequestFailed(PubnativeNetworkRequest.this,
                        new Exception("no ad (stand-in)"));
            }
        });
    }

    public interface Listener {
        void onPubnativeNetworkRequestLoaded(PubnativeNetworkRequest request, PubnativeAdModel ad);

        void onPubnativeNetworkRequestFailed(PubnativeNetworkRequest request, Exception exception);
    }
}
