// Stand-in for the Yandex Mobile Ads SDK: the ready-made native banner view; an empty view here,
// since no ad is ever loaded to put in it.
package com.yandex.mobile.ads.nativeads.template;

import android.content.Context;
import android.widget.FrameLayout;

import com.yandex.mobile.ads.nativeads.NativeAppInstallAd;
import com.yandex.mobile.ads.nativeads.NativeContentAd;

public class NativeBannerView extends FrameLayout {
    public NativeBannerView(Context context) {
        super(context);
    }

    public void setAd(NativeAppInstallAd ad) {
    }

    public void setAd(NativeContentAd ad) {
    }
}
