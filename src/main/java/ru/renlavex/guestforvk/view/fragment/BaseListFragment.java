/*
 * Puts one native ad at the top of a subclass's list unless the app is the paid version.
 * initPubNativeBanner removes the headers left by a previous run, inflates a fresh ad row into
 * child, and asks the Yandex loader first. A Yandex success adds its own NativeBannerView as the
 * header. Only the failure callback falls back to myTarget, which fills child and adds it.
 * Subclasses must assign usersLV before calling, as AnswerGuestsFragment does in onCreateView
 * before calling this from onResume. loadPubNativeAd fills the same child row from a PubNative
 * mediation result, and appearView is a separate fade-in helper.
 */
package ru.renlavex.guestforvk.view.fragment;

import android.animation.Animator;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.banners.NativePromoBanner;
import com.squareup.picasso.Picasso;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdLoaderConfiguration;
import com.yandex.mobile.ads.nativeads.NativeAppInstallAd;
import com.yandex.mobile.ads.nativeads.NativeContentAd;
import com.yandex.mobile.ads.nativeads.template.NativeBannerView;

import net.pubnative.mediation.request.PubnativeNetworkRequest;
import net.pubnative.mediation.request.model.PubnativeAdModel;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.preferences.AppPreferences;

/**
 * Общие действия при работе с листом
 */
public class BaseListFragment extends Fragment {

    // myTarget ad slot id
    private static final int MY_TARGET_SLOT_ID = 0;

    /**
     * The inflated ad row used by the myTarget and PubNative paths. It is kept so the next run can
     * remove it from the list.
     */
    protected RelativeLayout child;
    /**
     * Kept so the next initPubNativeBanner can remove the Yandex header before adding a new one.
     */
    private NativeBannerView nativeBannerView;
    private NativeAd adNativeMyTarget;
    /**
     * Assigned by the subclass. Every header operation here is skipped or fails silently while it
     * is null.
     */
    protected ListView usersLV;


    protected void initPubNativeBanner(){
        // Рекламы
        if (AppPreferences.isPaidVersion(getActivity())) {
            if (usersLV != null && child != null) {
                usersLV.removeHeaderView(child);
            }
        } else {
            if (usersLV != null) {
                // Both previous headers are removed first, so repeated onResume calls leave at
                // most one ad header from a single load.
                if (child != null){
                    usersLV.removeHeaderView(child);
                }

                if (nativeBannerView != null){
                    usersLV.removeHeaderView(nativeBannerView);
                }

                // A new row is inflated on every run rather than reused. It is not added to the
                // list until an ad fills it.
                child = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.item_pubnative_ads, null);
                View rootLL = child.findViewById(R.id.rootLL);
                // setBackground exists only from API 16, so older devices use
                // setBackgroundDrawable with the same drawable.
                if (Build.VERSION.SDK_INT < 16) {
                    rootLL.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.user_item_1));
                } else {
                    rootLL.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.user_item_1));
                }

                loadYandexNative();

            }
        }

    }

    /**
     * Only one of the three callbacks runs per request. The two success callbacks each add a
     * NativeBannerView header, and the failure callback hands over to myTarget.
     */
    protected void loadYandexNative(){

        // Creating a NativeAdLoaderConfiguration instance
        final NativeAdLoaderConfiguration adLoaderConfiguration = new NativeAdLoaderConfiguration.Builder(
                "YOUR_YANDEX_AD_UNIT_ID", true)
                .setImageSizes("small")
                .build();

        // Creating native ad loader using NativeAdLoaderConfiguration instance
        NativeAdLoader mNativeAdLoader = new NativeAdLoader(getActivity(), adLoaderConfiguration);

        // and setting OnLoadListener
        mNativeAdLoader.setOnLoadListener(new NativeAdLoader.OnLoadListener() {
            @Override
            public void onAdFailedToLoad(@NonNull final AdRequestError adRequestError) {
                L.d("onAdFailedToLoad = "+adRequestError.getDescription());
                // The myTarget fallback is reached only through this failure, never after a Yandex
                // success.
                loadMyTargetNative();

            }

            @Override
            public void onAppInstallAdLoaded(@NonNull final NativeAppInstallAd nativeAppInstallAd) {
                L.d("onAppInstallAdLoaded = "+nativeAppInstallAd);
                // The ad was loaded successfully.
                try {
                    // Any exception while adding the header is swallowed, leaving the list without
                    // an ad.
                    nativeBannerView = new NativeBannerView(getActivity());
                    nativeBannerView.setAd(nativeAppInstallAd);
                    usersLV.addHeaderView(nativeBannerView);
                }catch (Exception ex){

                }

            }

            @Override
            public void onContentAdLoaded(@NonNull final NativeContentAd nativeContentAd) {
                L.d("onContentAdLoaded = "+nativeContentAd);
                // The ad was loaded successfully.
                try {
                    nativeBannerView = new NativeBannerView(getActivity());
                    nativeBannerView.setAd(nativeContentAd);
                    usersLV.addHeaderView(nativeBannerView);
                }catch (Exception ex){

                }

            }
        });

        // Loading Ad
        mNativeAdLoader.loadAd(AdRequest.builder().build());
    }

    /**
     * Builds a myTarget NativeAd for MY_TARGET_SLOT_ID whose listener fills child. Only onLoad
     * changes the UI; onNoAd logs and the row stays out of the list.
     */
    protected void loadMyTargetNative(){
        try{
            adNativeMyTarget = new NativeAd(MY_TARGET_SLOT_ID, getActivity());
            adNativeMyTarget.setListener(new NativeAd.NativeAdListener() {
                @Override
                public void onLoad(NativeAd ad) {
                    try {
                        // ad loaded
                        NativePromoBanner banner = ad.getBanner();

                        child.setVisibility(View.VISIBLE);

                        TextView titleTV = (TextView) child.findViewById(R.id.titleTV);
                        TextView descriptionTV = (TextView) child.findViewById(R.id.descriptionTV);
                        RatingBar ratingBar = (RatingBar) child.findViewById(R.id.ratingBar);
                        TextView rateTV = (TextView) child.findViewById(R.id.rateTV);
                        titleTV.setText(banner.getTitle());
                        descriptionTV.setText(banner.getDescription());
                        // The rating is fixed at 4.5 and its label is emptied, whatever the banner
                        // carries.
                        ratingBar.setRating(4.5f);
                        rateTV.setText("");
                        // In a RatingBar progress drawable, layer 2 draws the filled stars and
                        // layers 0 and 1 the background and secondary progress. So filled stars
                        // are tinted blue and the rest gray.
                        LayerDrawable dr = (LayerDrawable) ratingBar.getProgressDrawable();
                        dr.getDrawable(2).setColorFilter(getActivity().getResources()
                                .getColor(R.color.blue), PorterDuff.Mode.SRC_ATOP);
                        dr.getDrawable(1).setColorFilter(getActivity().getResources()
                                .getColor(R.color.line_gray), PorterDuff.Mode.SRC_ATOP);
                        dr.getDrawable(0).setColorFilter(getActivity().getResources()
                                .getColor(R.color.line_gray), PorterDuff.Mode.SRC_ATOP);
                        ImageView iconIV = (ImageView) child.findViewById(R.id.iconIV);
                        // The account icon shows while the banner icon downloads; fit and
                        // centerCrop scale it to the ImageView.
                        Picasso.with(getActivity()).load(banner.getIcon().getUrl())
                                .placeholder(R.drawable.ic_account_box_56dp).
                                fit().centerCrop().into(iconIV);


                        // The filled row is registered with the ad SDK before it is added as a
                        // header, so the shown view is the tracked one.
                        ad.registerView(child);

                        // Any failure in filling or adding is swallowed, and the list then shows
                        // no ad.
                        usersLV.addHeaderView(child);
                    }catch (Exception ex){

                    }

                }

                @Override
                public void onNoAd(String reason, NativeAd ad) {
                    L.d("onNoAd = "+reason);
                    // ad not loaded
                }

                @Override
                public void onClick(NativeAd ad) {
                    // click on ad
                }

                @Override
                public void onVideoPlay(NativeAd nativeAd) {

                }

                @Override
                public void onVideoPause(NativeAd nativeAd) {

                }

                @Override
                public void onVideoComplete(NativeAd nativeAd) {

                }

                @Override
                public void onShow(NativeAd nativeAd) {

                }
            });

        }catch (Exception ex){

        }
        // Load runs in its own try block, and any error from it is dropped as well.
        try {
            adNativeMyTarget.load();
        }catch (Exception ex){

        }
    }

    /**
     * Fills child from a PubNative result. Unlike the myTarget path, the row is added as a header
     * before its text and icon are set.
     */
    protected void loadPubNativeAd(){
        PubnativeNetworkRequest request = new PubnativeNetworkRequest();
        request.start(getActivity(), "YOUR_PUBNATIVE_APP_TOKEN",
                "zone_1", new PubnativeNetworkRequest.Listener() {
                    @Override
                    public void onPubnativeNetworkRequestLoaded(PubnativeNetworkRequest pubnativeNetworkRequest, PubnativeAdModel pubnativeAdModel) {
                        try {
                            L.v("onPubnativeRequestSuccess ads = " + pubnativeAdModel);

                            // A null model hides child instead of adding it.
                            if (pubnativeAdModel != null) {

                                // Add ad native layout to your ListView
                                usersLV.addHeaderView(child);

                                LinearLayout rootLL = (LinearLayout) child.findViewById(R.id.rootLL);
                                TextView titleTV = (TextView) child.findViewById(R.id.titleTV);
                                TextView descriptionTV = (TextView) child.findViewById(R.id.descriptionTV);
                                RatingBar ratingBar = (RatingBar) child.findViewById(R.id.ratingBar);
                                TextView rateTV = (TextView) child.findViewById(R.id.rateTV);
                                // PubNative models show no rating here, so both rating views are
                                // hidden.
                                ratingBar.setVisibility(View.GONE);
                                rateTV.setVisibility(View.GONE);
                                ImageView iconIV = (ImageView) child.findViewById(R.id.iconIV);
                                titleTV.setText(pubnativeAdModel.getTitle());
                                descriptionTV.setText(pubnativeAdModel.getDescription());
                                Picasso.with(getActivity()).load(pubnativeAdModel.getIconUrl()).
                                        fit().centerCrop().into(iconIV);

                                // Tracking is started on rootLL, the inner layout, rather than on
                                // child itself.
                                pubnativeAdModel.startTracking(getActivity(), rootLL);
                            } else {
                                child.setVisibility(View.GONE);
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onPubnativeNetworkRequestFailed(PubnativeNetworkRequest pubnativeNetworkRequest, Exception e) {
                        // Network ad failed to load
                        L.d("failed ad"+pubnativeNetworkRequest);
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Makes the view transparent at once, then fades it in over 300 ms. The zero-length first
     * animation gives a single end callback that starts the visible fade.
     */
    public void appearView(final View appearView){
        appearView.animate()
            .alpha(0.0f)
            .setDuration(0)
            .setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // setListener(null) is needed because a ViewPropertyAnimator keeps its
                    // listener. Without it, the fade-in's end would call this method again and
                    // repeat the fade forever.
                    appearView.animate()
                            .alpha(1.f)
                            .setDuration(300)
                            .setListener(null);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
    }
}
