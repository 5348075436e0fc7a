package ru.renlavex.guestforvk;

import android.app.Application;
import android.content.Context;

import com.backendless.Backendless;
import com.vk.sdk.VKSdk;

import ru.renlavex.guestforvk.loging.L;

/**
 * The application: starts the VK SDK, connects Backendless and keeps the context for code without one.
 */
public class UILApplication extends Application {
    public static Context context;
    private OnRegisterListener onRegisterListener;

    public interface OnRegisterListener {
        void onRegiterComplete();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        VKSdk.initialize(this);
        Backendless.setUrl(getString(R.string.backendless_url));
        Backendless.initApp(this, getString(R.string.backendless_app_id), getString(R.string.backendless_secret_key),
                getString(R.string.backendless_version));
    }

    /**
     * Analytics event; here it is written to the log.
     */
    public void sendEvent(String category, String action, String label, Long value) {
        L.d("event " + category + "/" + action + "/" + label + (value != null ? "/" + value : ""));
    }

    public void setOnRegisterListener(OnRegisterListener onRegisterListener) {
        this.onRegisterListener = onRegisterListener;
    }
}
