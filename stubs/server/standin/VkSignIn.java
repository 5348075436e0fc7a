// Test-side stand-in for VK's sign-in screen: answers the VK SDK's login as that screen would.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.vk.sdk.VKServiceActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public final class VkSignIn {
    private VkSignIn() { }

    /**
     * The activity has called VKSdk.login: the SDK's own VKServiceActivity is run with the intent it
     * was started with, its login screen answers with the data's signed-in token, and the service
     * activity's result goes back to the app's activity.
     */
    public static void answer(Activity app, JSONObject data) throws Exception {
        ShadowActivity.IntentForResult login = shadowOf(app).getNextStartedActivityForResult();
        ActivityController<VKServiceActivity> service = Robolectric.buildActivity(VKServiceActivity.class, login.intent).setup();
        String token = data.getString("signed_in_token");
        String userId = String.valueOf(data.getJSONObject("tokens").getLong(token));
        Intent answer = new Intent().putExtra("extra-token-data", "access_token=" + token + "&expires_in=0&user_id=" + userId);
        service.get().onActivityResultPublic(VKServiceActivity.VKServiceType.Authorization.getOuterCode(), Activity.RESULT_OK, answer);
        shadowOf(app).receiveResult(login.intent, shadowOf(service.get()).getResultCode(), shadowOf(service.get()).getResultIntent());
    }
}
