package ru.renlavex.guestforvk;

import android.app.Application;
import android.content.Context;

import com.vk.sdk.VKSdk;

import ru.renlavex.guestforvk.loging.L;

/**
 * The application: starts the VK SDK and keeps the context for code without one.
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
