// Stand-in for the Yandex Mobile Ads SDK: native loader settings; kept only so the app's
// builder calls compile, the stand-in loader ignores them.
package com.yandex.mobile.ads.nativeads;

public final class NativeAdLoaderConfiguration {
    private NativeAdLoaderConfiguration() {
    }

    public static final class Builder {
        public Builder(String blockId, boolean loadImagesAutomatically) {
        }

        public Builder setImageSizes(String... sizes) {
            return this;
        }

        public NativeAdLoaderConfiguration build() {
            return new NativeAdLoaderConfiguration();
        }
    }
}
