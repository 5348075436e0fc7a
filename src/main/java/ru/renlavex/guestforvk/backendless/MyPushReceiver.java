/*
 * Broadcast receiver that routes incoming Backendless push events to MyPushService.
 */
package ru.renlavex.guestforvk.backendless;

import com.backendless.push.BackendlessBroadcastReceiver;

public class MyPushReceiver extends BackendlessBroadcastReceiver {

    /**
     * The library uses this class to run the push callbacks.
     */
    @Override
    public Class<MyPushService> getServiceClass() {
        // must return class extending BackendlessPushService
        return MyPushService.class;
    }
}
