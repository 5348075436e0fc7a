// Stand-in for the Yandex Mobile Ads SDK: a native app-install ad; never created here.
package com.yandex.mobile.ads.nativeads;

public interface NativeAppInstallAd {
}
