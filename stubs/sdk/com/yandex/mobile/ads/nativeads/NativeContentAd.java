// Stand-in for the Yandex Mobile Ads SDK: a native content ad; never created here.
package com.yandex.mobile.ads.nativeads;

public interface NativeContentAd {
}
