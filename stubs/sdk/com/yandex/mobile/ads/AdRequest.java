// Stand-in for the Yandex Mobile Ads SDK (not served by any registry here): an ad request that
// carries nothing; the stand-in loaders never fetch anything with it.
package com.yandex.mobile.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
