/*
 * Sends form-encoded POSTs to the app's server through one shared AsyncHttpClient. Each call
 * starts from userParams, adds its own fields and targets the method name appended to server_url
 * by url. The JSON calls go through post, which reduces every handler outcome to either success
 * with a JSON object or failure. findFace instead uses a text handler and passes the raw body on.
 * No state is shared besides the client, and there is no required order of calls.
 */
package ru.renlavex.guestforvk.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.UILApplication;
import ru.renlavex.guestforvk.preferences.AppPreferences;

/**
 * Client of the app's own server (trap guests, trap setup, purchases, face search). Its address
 * is the server_url setting; every request carries the user's VK id and token.
 */
public class RestService {

    /**
     * success only ever receives a top-level JSON object; an array body, an error status or an
     * unparsable body all arrive as failure().
     */
    public interface OnServerListener {
        void success(JSONObject jsonObject);

        void failure();
    }

    public interface OnServerTextListener {
        void success(String response);

        void failure();
    }

    /**
     * Shared by every call, so requests from all screens go through the same client and its
     * settings.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * The trap guests of the signed-in user and the url saved with the trap.
     */
    public static void postGetGuests(OnServerListener listener) {
        post("getGuests", userParams(), listener);
    }

    public static void postSetTrap(OnServerListener listener, String postId, String url) {
        RequestParams params = userParams();
        params.put("post_id", postId);
        // Both values are sent exactly as the caller gives them, under the server's field names
        // post_id and url_insta.
        params.put("url_insta", url);
        post("setTrap", params, listener);
    }

    public static void buyCoins(OnServerListener listener, String responseData) {
        RequestParams params = userParams();
        // The purchase's response data is forwarded unchanged; the server does whatever checking
        // is needed.
        params.put("responseData", responseData);
        post("buyCoins", params, listener);
    }

    /**
     * Uploads the cropped face; the listener gets the answer's text.
     */
    public static void findFace(final OnServerTextListener listener, File file) {
        RequestParams params = userParams();
        // The picture goes out as a multipart part named image of type image/jpeg. A missing file
        // calls failure() at once on the caller's thread and sends nothing.
        try {
            params.put("image", file, "image/jpeg");
        } catch (FileNotFoundException e) {
            listener.failure();
            return;
        }
        client.post(url("findFace"), params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                listener.success(responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                listener.failure();
            }
        });
    }

    private static void post(String method, RequestParams params, final OnServerListener listener) {
        // The JSON handler has several success and failure overloads, one for each shape of body;
        // each one is overridden so that every outcome reaches the listener exactly once.
        client.post(url(method), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                listener.success(response);
            }

            // A 2xx answer whose top level is an array still counts as failure, since the listener
            // only accepts objects.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                listener.failure();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                listener.failure();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                listener.failure();
            }

            // Bodies that are plain text rather than JSON end up here, and they are reported as
            // failure too.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                listener.failure();
            }
        });
    }

    /**
     * The id and token are read from AppPreferences on every request, so a new sign-in takes
     * effect on the next call. UILApplication.context must already be set by Application.onCreate.
     */
    private static RequestParams userParams() {
        RequestParams params = new RequestParams();
        params.put("vk_id", AppPreferences.getVkId(UILApplication.context));
        params.put("token", AppPreferences.getVkToken(UILApplication.context));
        return params;
    }

    private static String url(String method) {
        // This is plain concatenation, so server_url must end exactly where a method name such as
        // getGuests can follow.
        return UILApplication.context.getString(R.string.server_url) + method;
    }
}
