/*
 * Shows the VK users whose ids the face search returned, with the chosen face as a list header.
 * onCreate builds the header from the static selectedFace, connects SearchNearHeap and shows the
 * progress panel. It then calls updateListFree, which asks VK users.get for the ids held in
 * SelectFaceActivity.uIds. The answer fills a UsersAdapter, becomes the filter's source list and
 * swaps the progress panel for the content. SearchNearHeap later hands filtered lists back through
 * its listener, and the filter menu item opens SettingsNearActivity.
 */
package ru.renlavex.guestforvk.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.preferences.SearchNearHeap;
import ru.renlavex.guestforvk.utils.JsonUtils;
import ru.renlavex.guestforvk.view.activity.base.BaseActivity;
import ru.renlavex.guestforvk.view.adapter.UsersAdapter;

public class ResultFindFaceActivity extends BaseActivity {
    /**
     * Set by SelectFaceActivity just before it starts this screen; when it is null no header is
     * built.
     */
    public static Bitmap selectedFace = null;
    //контент и progress bar
    private LinearLayout contentLL;
    private RelativeLayout progressBarRL;

    private Toolbar toolbar;
    private ListView usersLV;
    private View header;
    private UsersAdapter usersAdapter;
    private SearchNearHeap searchNearHeap;

    /**
     * Инициализируем прогресс бар
     */
    protected void initProgressBar() {
        progressBarRL = (RelativeLayout) findViewById(R.id.progressBarRL);
        contentLL = (LinearLayout) findViewById(R.id.contentLL);
        // The screen starts with the progress panel shown and the content hidden until the VK
        // answer arrives.
        contentProgress();
    }

    /**
     * Данные загружены, скрываем прогресс бар отображаем необходимый контент
     */
    protected void contentLoaded() {
        L.d("contentLoaded()");
        // Called only from the users.get callback, after the adapter and the filter source have
        // been set.
        progressBarRL.setVisibility(View.GONE);
        contentLL.setVisibility(View.VISIBLE);
    }

    /**
     * Данные еще загружаются, отображаем прогресс бар скрываем контент
     */
    protected void contentProgress() {
        L.d("contentProgress()");
        progressBarRL.setVisibility(View.VISIBLE);
        contentLL.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_find_face);

        usersLV = (ListView) findViewById(R.id.usersLV);

        // The header is only inflated here; it is attached to the list later, after the adapter is
        // set, once users have loaded.
        if (selectedFace != null) {
            header = getLayoutInflater().inflate(R.layout.header_find_face_result, null);
            ImageView faceIV = (ImageView) header.findViewById(R.id.faceIV);
            faceIV.setImageBitmap(selectedFace);
        }


        // The filter callback writes into usersAdapter, which exists only after the VK answer has
        // been handled.
        searchNearHeap = SearchNearHeap.getInstance(getActivity(), new SearchNearHeap.OnFilterListener() {
            @Override
            public void onFilterComplete(List<Map<String, Object>> userList) {
                usersAdapter.setUsers(userList);
            }
        });


        initProgressBar();
        initToolBar();
        // Runs after initProgressBar, because its callback calls contentLoaded, which uses the
        // views found there.
        updateListFree();
    }

    private void updateListFree() {
        // Without a VK login no request is sent, so the progress panel stays on screen.
        if (VKSdk.isLoggedIn()) {
            // The ids are joined with a comma after each one, e.g. {"12", "34"} gives "12,34,".
            String uIds = "";
            for (String item : SelectFaceActivity.uIds) {
                uIds += item + ",";
            }

            // One users.get call asks VK for these profile fields of all the listed ids at once.
            VKRequest request = new VKRequest("users.get",
                    VKParameters.from("user_ids", uIds, "fields",
                            "photo_50,sex,bdate,city,relation,can_write_private_message"));
            request.setRequestListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    try {
                        // The "response" value of the VK answer is taken as a list of user maps.
                        // It feeds the adapter and is the filter's source; after a filter the
                        // adapter holds the filtered rows.
                        final List<Map<String, Object>> usersAll = (List<Map<String, Object>>) JsonUtils.toMap(response.json).get("response");
                        usersAdapter = new UsersAdapter(getActivity(), usersAll);

                        usersLV.setAdapter(usersAdapter);
                        if (header != null) usersLV.addHeaderView(header);
                        usersLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, final View view,
                                                    int position, long id) {
                                // Позиция 0 — заголовок с лицом, если он есть
                                if (position < usersLV.getHeaderViewsCount()) return;
                                // Less the header, the list row maps back to the adapter's rows,
                                // e.g. row 1 is its first user. The profile opens by numeric id in
                                // whatever app handles the link.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/id" + usersAdapter.getItem(position - usersLV.getHeaderViewsCount()).get("id")));
                                startActivity(browserIntent);
                            }
                        });

                        // Hands the full list to the filter, so later filter runs start from all
                        // loaded users rather than from the rows on screen.
                        searchNearHeap.setSourceUserList(usersAll);
                        //Данные загружены
                        contentLoaded();
                    } catch (JSONException e) {
                        // On a parse failure the content is never shown and the progress panel
                        // stays.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(VKError error) {
                    // API errors are only logged; the progress panel remains visible.
                    L.d("error.apiError = " + error);
                }
            });
            request.start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_ff_result, menu);
        // Returning true lets the inflated menu, with its filter item, be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The filter item opens SettingsNearActivity; any other item is left to the base class.
        switch (item.getItemId()) {
            case R.id.filter:
                Intent intent = new Intent(getActivity(), SettingsNearActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
