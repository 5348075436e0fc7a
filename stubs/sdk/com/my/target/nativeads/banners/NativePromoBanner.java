// Stand-in for the myTarget SDK: the content of a loaded native ad; never created here. Its icon
// type is kept nested, since the app only reaches it through getIcon().getUrl().
package com.my.target.nativeads.banners;

public interface NativePromoBanner {
    String getTitle();

    String getDescription();

    Image getIcon();

    interface Image {
        String getUrl();
    }
}
