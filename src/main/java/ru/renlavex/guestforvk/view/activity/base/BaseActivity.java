/*
 * Base screen for the app's activities. It handles VK login results, shows interstitial ads, runs
 * in-app subscription purchases and opens a few prompt dialogs. onCreate may show the group prompt
 * and builds the two ad objects; onResume counts an event and calls showImageAd, which tries the
 * Yandex interstitial first and falls back to myTarget only when Yandex fails to load. Subclasses
 * fill vkLL, scanCallsBTN and loadAvatarsBTN so that a successful login can swap the login block
 * for the action buttons. bp exists only after initPurchase, and purchase results come back
 * through onActivityResult.
 */
package ru.renlavex.guestforvk.view.activity.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.my.target.ads.InterstitialAd;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.util.VKUtil;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;
import com.yandex.mobile.ads.InterstitialEventListener;

import cz.msebera.android.httpclient.entity.StringEntity;

import me.drakeet.materialdialog.MaterialDialog;

import org.json.JSONException;
import org.json.JSONObject;

import ru.renlavex.guestforvk.Define;
import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.UILApplication;
import ru.renlavex.guestforvk.api.RestService;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.preferences.AppPreferences;
import ru.renlavex.guestforvk.view.activity.MainActivity;

/**
 * Базовый активити приложения
 */
public class BaseActivity extends AppCompatActivity {

    public static final String STOP_LONG_PROCESSING_EVENT = "STOP_LONG_PROCESSING_EVENT";
    public static final String STOP_LONG_PROCESSING_MESSAGE = "STOP_LONG_PROCESSING_MESSAGE";

    public static final int REQUEST_CODE = 101;
    protected ActionBar ab;
    /**
     * Filled by subclasses that have a VK login block; onActivityResult hides it after a
     * successful login and skips it when null.
     */
    protected LinearLayout vkLL;
    /**
     * Hidden until login; onActivityResult makes it visible when a subclass has set it.
     */
    protected Button scanCallsBTN;
    private LinearLayout contentLL;
    private RelativeLayout progressBarRL;
    /**
     * Yandex interstitial built once in onCreate; showImageAd installs a new listener on it on
     * every call, so only the latest listener handles a load result.
     */
    private com.yandex.mobile.ads.InterstitialAd mInterstitialAd;
    /**
     * Revealed together with scanCallsBTN after a successful VK login.
     */
    protected Button loadAvatarsBTN;
    /**
     * Null until initPurchase runs. onActivityResult and onDestroy check for null, while the pay
     * button in showPurchaseDialog needs initPurchase to have run first.
     */
    protected BillingProcessor bp;
    private OnMigrateListener onMigrateListener;
    private Toolbar toolbar;
    private static String S_TOKEN_KEY = "VK_ACCESS_TOKEN";
    /**
     * myTarget interstitial, loaded only from the Yandex failure callback in showImageAd.
     */
    private InterstitialAd adMyTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the signing-certificate fingerprints for this package; the first entry is logged.
        String[] fingerprints = VKUtil.getCertificateFingerprint(this, this.getPackageName());
        L.d("fingerprints = " + fingerprints[0]);
        // Runs on every creation; it opens a dialog only until the prompt has been shown once with
        // a VK id stored.
        checkSubscribeGroup();
        // Both ad objects live as long as this activity, and each later load reuses them.
        mInterstitialAd = new com.yandex.mobile.ads.InterstitialAd(this);
        mInterstitialAd.setBlockId("YANDEX_AD_BLOCK_ID");
        adMyTarget = new InterstitialAd(145953, this);
    }

    private void loadAndShowMyTargetImage() {
        // Loads the fallback ad and shows it as soon as it arrives. onNoAd only logs, so when both
        // ad networks fail nothing appears.
        adMyTarget.setListener(new InterstitialAd.InterstitialAdListener() {
            @Override
            public void onLoad(InterstitialAd ad) {
                L.d("loadAndShowMyTargetImage onLoad");
                adMyTarget.show();
            }

            @Override
            public void onNoAd(String s, InterstitialAd ad) {
                L.d("loadAndShowMyTargetImage onNoAd");
            }

            @Override
            public void onClick(InterstitialAd ad) {

            }

            @Override
            public void onDisplay(InterstitialAd ad) {

            }

            @Override
            public void onDismiss(InterstitialAd ad) {
                // Only the myTarget path marks the ad as shown in AppPreferences, and only once
                // the user closes it; the Yandex listener makes no such call.
                AppPreferences.setLastShowAd(getActivity());
            }

            @Override
            public void onVideoCompleted(InterstitialAd ad) {

            }
        });
        // The outcome arrives through the listener set just above, so the listener has to be in
        // place before load() is called.
        adMyTarget.load();
    }


    /**
     * Обработка авторизация в ВК
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Результат покупки обрабатывает BillingProcessor
        if (bp != null && bp.handleActivityResult(requestCode, resultCode, data)) {
            // The billing library took this result, so it reaches neither the VK SDK nor the
            // framework.
            return;
        }
        // VKSdk.onActivityResult returns false when the result is not a VK login result; only in
        // that case does the framework handler run.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {

            @Override
            public void onResult(VKAccessToken res) {
                ((UILApplication) getActivity().getApplication()).sendEvent("authorization", "chose", "success", null);
                // Each view may be missing in a given subclass, hence the null checks. On login,
                // the VK block hides and both action buttons appear.
                if (vkLL!=null) {
                    vkLL.setVisibility(View.GONE);
                }
                if (scanCallsBTN != null) {
                    scanCallsBTN.setVisibility(View.VISIBLE);
                }

                if (loadAvatarsBTN != null) {
                    loadAvatarsBTN.setVisibility(View.VISIBLE);
                }
                // Once the id is stored, the early "-1" returns in checkSubscribeGroup,
                // findFaceStartDialog and showInstaForm stop blocking, as long as the stored id
                // differs from "-1".
                AppPreferences.setVkId(getApplicationContext(), res.userId);
                AppPreferences.setVkToken(getApplicationContext(), res.accessToken);
            }

            // A failed or cancelled login is ignored, and the views stay as they were.
            @Override
            public void onError(VKError error) {

            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Начинаем авторизацию в ВК
     */
    public void vkLogin() {
        // The login result comes back through onActivityResult above.
        VKSdk.login(getActivity(), Define.SCOPE);
    }

    /**
     * Преобразование из дипи в пиксели
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the scale against the 160 dpi baseline. At 480 dpi, 16 dp becomes 16
        // * 3 = 48 px; at 240 dpi it becomes 24 px.
        return dp * (metrics.densityDpi / 160f);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Вернуть контекс экрана
     */
    public Activity getActivity() {
        // Lets the anonymous listeners in this class reach the activity without writing
        // BaseActivity.this.
        return this;
    }

    public void showPurchaseDialog() {
        ((UILApplication) getActivity().getApplication()).sendEvent("main", "purchase", "showPurchaseDialog", null);
        // Inflated with a null parent because the MaterialDialog hosts the view.
        View content = getActivity().getLayoutInflater().inflate(R.layout.layout_purchase, null);


        Button payBTN = (Button) content.findViewById(R.id.payBTN);

        final MaterialDialog mMaterialDialog = new MaterialDialog(getActivity());
        mMaterialDialog.setView(content);

        payBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UILApplication) getActivity().getApplication()).sendEvent("main", "purchase", "clickPayBTN", null);
                // Needs bp from initPurchase. The purchase result reaches onProductPurchased
                // through onActivityResult, not through this listener.
                bp.subscribe(getActivity(), Define.PRODUCT_ID2);
                mMaterialDialog.dismiss();
            }
        });


        // Cancelling the purchase tries to show an interstitial, which still has to pass the paid
        // and isShowAd checks in showImageAd.
        mMaterialDialog.setNegativeButton("Отмена", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageAd();
                mMaterialDialog.dismiss();
            }
        });

        mMaterialDialog.show();

    }

    interface onLifeCycleListener {
        void onCreate();
        void onResume();
        void onPause();
        void onStop();
        void onDestroy();
    }

    /**
     * Paid users never get a request. For everyone else AppPreferences.isShowAd decides, and only
     * then is a fresh request built and sent.
     */
    protected void showImageAd() {
        if (AppPreferences.isPaidVersion(getApplicationContext())) {
            return;
        }

        if (!AppPreferences.isShowAd(getActivity())) {
            return;
        }


        final AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.setInterstitialEventListener(new InterstitialEventListener.SimpleInterstitialEventListener() {
            @Override
            public void onInterstitialLoaded() {
                L.d("onInterstitialLoaded");
                // Shown the moment it loads, so it appears over whatever screen is current by
                // then.
                mInterstitialAd.show();
            }

            @Override
            public void onInterstitialFailedToLoad(AdRequestError adRequestError) {
                // A Yandex failure falls through to the myTarget network; a Yandex success never
                // touches myTarget.
                L.d("onInterstitialFailedToLoad = " + adRequestError.getDescription());
                // Если Яндекс не отдал рекламу, пробуем myTarget
                loadAndShowMyTargetImage();
            }

        });
        mInterstitialAd.loadAd(adRequest);

    }


    @Override
    public void onDestroy() {
        // bp is null when initPurchase never ran. Releasing it before super.onDestroy frees the
        // billing processor while the activity still exists.
        if (bp!=null) {
            bp.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The event is counted on every resume before the ad attempt, including resumes where no
        // ad is shown.
        AppPreferences.addEventCount(getActivity());
        showImageAd();
    }

    /**
     * Shows the group prompt at most once. The flag is saved before the dialog opens, so closing
     * the app mid-dialog still counts as shown. A VK id of "-1" returns without setting the flag,
     * so the prompt is retried on a later onCreate.
     */
    protected void checkSubscribeGroup() {
        if (AppPreferences.getIsLaunchSubscribeGroup(getApplicationContext())) {
            return;
        }

        if (AppPreferences.getVkId(getApplicationContext()).equals("-1")) {
            return;
        }

        AppPreferences.setIsLaunchSubscribeGroup(getApplicationContext(), true);
        View content = getActivity().getLayoutInflater().inflate(R.layout.layout_alert_add_favorite, null);

        TextView descriptionTV = (TextView) content.findViewById(R.id.descriptionTV);
        descriptionTV.setText("Если хотите быть в курсе всех новостей связанных с приложением, то подпишитесь на нашу группу ВКонтакте.");
        final MaterialDialog mMaterialDialog = new MaterialDialog(getActivity());
        mMaterialDialog.setView(content);

        mMaterialDialog.setPositiveButton("Подписаться", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The join request runs through its own listener, and the dialog closes without
                // waiting for it.
                subscribeGroup();
                mMaterialDialog.dismiss();
            }
        });

        mMaterialDialog.setNegativeButton("ОТМЕНА", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMaterialDialog.dismiss();
            }
        });

        mMaterialDialog.show();
    }


    /**
     * Same once-only pattern as checkSubscribeGroup, with its own flag. There is only an OK
     * button, and it leads straight into showPurchaseDialog, so bp must exist before its pay
     * button is pressed.
     */
    public void findFaceStartDialog() {
        if (AppPreferences.getIsLaunchFindFace(getApplicationContext())) {
            return;
        }

        if (AppPreferences.getVkId(getApplicationContext()).equals("-1")) {
            return;
        }

        AppPreferences.setIsLaunchFindFace(getApplicationContext(), true);
        View content = getActivity().getLayoutInflater().inflate(R.layout.layout_alert_add_favorite, null);

        TextView descriptionTV = (TextView) content.findViewById(R.id.descriptionTV);
        descriptionTV.setText("Мы обучили специальную нейросеть, которая с высокой точностью может находить похожих людей в ВК. Сеть работает хорошо, но мы планируем ее и дальше развивать. Поэтому в будущем она будет работать только лучше. Мы предоставляем 7 дней бесплатного использования.");
        final MaterialDialog mMaterialDialog = new MaterialDialog(getActivity());
        mMaterialDialog.setView(content);

        mMaterialDialog.setPositiveButton("ОК", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPurchaseDialog();
                mMaterialDialog.dismiss();
            }
        });

        mMaterialDialog.show();
    }

    private void subscribeGroup() {
        // The group id is fixed here. Success goes only to the default handler, and errors are
        // only logged.
        VKRequest request = new VKRequest("groups.join", VKParameters.from("group_id", "97177733"));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
            }

            @Override
            public void onError(VKError error) {
                L.d("error.apiError errorCode = " +error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
            }
        });
        request.start();
    }

    public void showInstaForm() {
        // Needs both a live VK session and a stored VK id. Otherwise the form never opens.
        if (!VKSdk.isLoggedIn()) {
            return;
        }
        if (AppPreferences.getVkId(getApplicationContext()).equals("-1")) {
            return;
        }
        View content = getActivity().getLayoutInflater().inflate(R.layout.layout_insta_form, null);


        final EditText loginET = (EditText) content.findViewById(R.id.loginET);

        // The dialog opens without waiting for this request. A later server answer overwrites
        // whatever the user has typed in the field by then.
        RestService.postGetGuests(new RestService.OnServerListener() {
            @Override
            public void success(JSONObject jsonObject) {
                try {
                    // A missing url_insta key ends in the catch below and leaves the field
                    // unchanged.
                    if (jsonObject.getString("url_insta")!=null) {
                        loginET.setText(jsonObject.getString("url_insta"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure() {

            }
        });

        // Opens the Instagram site or app so the user can copy their profile address.
        final Button toInstaBTN = (Button) content.findViewById(R.id.toInstaBTN);
        toInstaBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/"));
                startActivity(intent);
            }
        });

        final MaterialDialog mMaterialDialog = new MaterialDialog(getActivity());
        mMaterialDialog.setView(content);

        mMaterialDialog.setPositiveButton("ГОТОВО", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the text as typed, even an empty one, and starts the chain in
                // saveUrlInsta.
                saveUrlInsta(loginET.getText().toString());
                mMaterialDialog.dismiss();
            }
        });

        mMaterialDialog.setNegativeButton("ОТМЕНА", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMaterialDialog.dismiss();
            }
        });

        mMaterialDialog.show();
    }

    /**
     * Публикуем ловушку на стене, закрепляем пост и сохраняем его на сервере
     */
    protected void saveUrlInsta(final String url) {
        // First step of a chain: post an app link carrying the user's VK id on the user's wall.
        // Each later step starts only inside the previous step's onComplete, so a failure at any
        // point stops everything after it.
        VKRequest request = VKApi.wall().post(VKParameters.from("message", "", "attachments", "https://vk.com/appVK_APP_ID#" + AppPreferences.getVkId(getApplicationContext())));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse postResponse) {
                super.onComplete(postResponse);
                L.d("response = " + postResponse.json);
                try {
                    // Pins the new post using the post_id taken from the wall.post response. A
                    // response without that key lands in the outer catch, and nothing is pinned.
                    VKRequest request = new VKRequest("wall.pin", VKParameters.from("post_id", postResponse.json.getJSONObject("response").getString("post_id"), "owner_id", AppPreferences.getVkId(getApplicationContext())));
                    request.setRequestListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                            try {
                                // The post id is saved locally before the server call, so it stays
                                // stored even if the server step then fails.
                                AppPreferences.setPostId(getActivity(), postResponse.json.getJSONObject("response").getInt("post_id"));
                                // The server gets the post id as a string together with the
                                // Instagram url. Only its success triggers the status update, the
                                // switch to MainActivity and the toast.
                                RestService.postSetTrap(new RestService.OnServerListener() {
                                    @Override
                                    public void success(JSONObject jsonObject) {
                                        L.d("jsonObject = " +jsonObject);
                                        // Sending status.set does not wait for the reply, so
                                        // MainActivity starts and the toast appears while the
                                        // request is still running.
                                        editStatusTrap();
                                        Intent intent = new Intent(getActivity(), MainActivity.class);
                                        startActivity(intent);
                                        Toast.makeText(getApplicationContext(), "Ловушка успешно установлена в статусе и на стене. Можете в ручную скопировать в другие места на странице.", Toast.LENGTH_LONG).show();
                                    }

                                    @Override
                                    public void failure() {
                                        L.d("failure");
                                    }
                                }, "" + postResponse.json.getJSONObject("response").getInt("post_id"), url);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            L.d("response = " + response.json);
                        }

                    @Override
                    public void onError(VKError error) {
                        // A failed pin is shown to the user, while a failed wall.post at the first
                        // step is only logged.
                        Toast.makeText(getApplicationContext(), "Что-то пошло не так", Toast.LENGTH_LONG).show();
                        L.d("error.apiError errorCode = " +error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
                    }
                });
                request.start();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                L.d("error.apiError = " + error.apiError);
            }
        });
        request.start();
    }

    public interface OnMigrateListener {
        void onMigrateComplete();
    }

    public void setOnMigrateListener(OnMigrateListener onMigrateListener) {
        this.onMigrateListener = onMigrateListener;
    }

    private void migrateFromBLess() {
    }

    protected void editStatusTrap() {
        // Sets the VK status to the same app link used in the wall post. A failure shows the same
        // generic toast as the pin step.
        VKRequest request = new VKRequest("status.set", VKParameters.from("text", "https://vk.com/appVK_APP_ID#" + AppPreferences.getVkId(getApplicationContext())));

        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                L.d("response = " + response.json);
            }

            @Override
            public void onError(VKError error) {
                Toast.makeText(getApplicationContext(), "Что-то пошло не так", Toast.LENGTH_LONG).show();
                L.d("error.apiError errorCode = " +error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
            }
        });
        request.start();
    }

    /*PAYMENT*/
    /**
     * Отправляем данные покупки на сервер
     */
    public StringEntity detailsToJson(TransactionDetails details, String productId) {
        // Sends the raw purchase responseData to the server through RestService.buyCoins, then
        // returns a StringEntity holding that data plus the stored VK token. Any exception, for
        // example from a null details, is printed and yields null.
        L.d("TransactionDetails = " + details);
        try {
            JSONObject json = new JSONObject();
            json.put("responseData", details.purchaseInfo.responseData);
            json.put("token", AppPreferences.getVkToken(UILApplication.context));
            L.d("setBoughtCoins responseData = " + details.purchaseInfo.responseData);
            // The server's answer is ignored whether it succeeds or fails.
            RestService.OnServerListener listener = new RestService.OnServerListener() {
                @Override
                public void success(JSONObject jsonObject) {
                }

                @Override
                public void failure() {
                }
            };
            RestService.buyCoins(listener, details.purchaseInfo.responseData);
            return new StringEntity(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Настраивание покупок
     */
    public void initPurchase() {
        // Creates bp; every billing callback below runs on it later, after construction has
        // finished.
        bp = new BillingProcessor(getApplicationContext(), Define.APP_KEY, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                // Either subscription id unlocks the paid version and forwards the receipt.
                // buySuccess sets the same paid flag again.
                if (productId.equals(Define.PRODUCT_ID) || productId.equals(Define.PRODUCT_ID2)) {
                    ((UILApplication) getActivity().getApplication()).sendEvent("main", "purchase", "success", null);
                    AppPreferences.setPaidVersion(getApplicationContext(), true);
                    buySuccess();
                    detailsToJson(details, Define.PRODUCT_ID2);
                }

                // Coin packs only forward the receipt to the server; the paid flag stays as it
                // was.
                if (productId.equals(Define.PRODUCT_ID_20) || (productId.equals(Define.PRODUCT_ID_50)) || (productId.equals(Define.PRODUCT_ID_100)) ||
                        (productId.equals(Define.PRODUCT_ID_500)) || (productId.equals(Define.PRODUCT_ID_1000))) {
                    detailsToJson(details, productId);
                }

            }
            @Override
            public void onPurchaseHistoryRestored() {
            }

            @Override
            public void onBillingError(int i, Throwable throwable) {
            }

            @Override
            public void onBillingInitialized() {
                // On every initialization, owned purchases are reloaded and the paid flag is
                // overwritten from the PRODUCT_ID2 subscription state. If that subscription is
                // gone, paid turns off; if it is active, the receipt is sent to the server again.
                bp.loadOwnedPurchasesFromGoogle();
                if (bp.isSubscribed(Define.PRODUCT_ID2)) {
                    detailsToJson(bp.getSubscriptionTransactionDetails(Define.PRODUCT_ID2), Define.PRODUCT_ID2);
                }
                AppPreferences.setPaidVersion(getApplicationContext(), bp.isSubscribed(Define.PRODUCT_ID2));
            }
        });
    }

    /**
     * Действия после покупки
     */
    public void buySuccess() {
        AppPreferences.setPaidVersion(getApplicationContext(), true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes this activity. Returning true marks every item as handled,
        // including ones matched by neither case.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Настраиваем Toolbar
     */
    public void initToolBar() {
        // Needs a content view that contains R.id.toolbar, so it must be called after
        // setContentView.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back_white_24dp));
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable t) {
        }
        // Turns on the back arrow, which onOptionsItemSelected turns into finish().
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }


}
