package com.vk.sdk;

import android.content.Context;

/**
 * VKSdk keeps the application context and the current token in statics that Robolectric does not
 * reset between tests (VKSdk.initialize only runs once per sandbox): point them at this test's app.
 */
public final class VkTestAccess {
    private VkTestAccess() { }

    public static void useToken(Context app, VKAccessToken token) {
        VKUIHelper.setApplicationContext(app);
        VKAccessToken.replaceToken(app, token);
    }
}
