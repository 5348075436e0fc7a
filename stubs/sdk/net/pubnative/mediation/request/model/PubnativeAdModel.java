// Stand-in for the PubNative mediation SDK: a loaded ad's content and tracking; never created
// here.
package net.pubnative.mediation.request.model;

import android.content.Context;
import android.view.View;

public interface PubnativeAdModel {
    String getTitle();

    String getDescription();

    String getIconUrl();

    void startTracking(Context context, View view);
}
