// Stand-in for the Yandex Mobile Ads SDK: the error handed to "failed to load" callbacks; here
// it always means "no ad".
package com.yandex.mobile.ads;

public class AdRequestError {
    private final String description;

    public AdRequestError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
