/*
 * Builds the main screen. The VK sign-in panel shows only when signed out. One button starts
 * sign-in, and another opens the face-search help for a result. A six-tab ViewPager is titled from
 * TITLES. onActivityResult either hands a chosen photo to SelectFaceActivity through the static
 * tempPhotoBitmap, or rebuilds the screen when the stored VK id has changed.
 */
package ru.renlavex.guestforvk.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import com.vk.sdk.VKSdk;

import java.io.IOException;
import java.io.InputStream;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.preferences.AppPreferences;
import ru.renlavex.guestforvk.view.activity.base.BaseActivity;
import ru.renlavex.guestforvk.view.fragment.AnswerGuestsFragment;
import ru.renlavex.guestforvk.view.fragment.BookmarksUsersFragment;
import ru.renlavex.guestforvk.view.fragment.FolowersUsersFragment;
import ru.renlavex.guestforvk.view.fragment.FriendsUsersFragment;
import ru.renlavex.guestforvk.view.fragment.RatingGuestsFragment;
import ru.renlavex.guestforvk.view.fragment.TrapGuestsFragment;

/**
 * Главный экран: вход через ВК, вкладки со списками и вход в поиск по лицу
 */
public class MainActivity extends BaseActivity {

    /**
     * The photo chosen for the face search, taken over by SelectFaceActivity.
     */
    public static Bitmap tempPhotoBitmap;

    /**
     * The order must match the cases in getItem. getCount uses this length, so a new title without
     * a new case becomes another BookmarksUsersFragment.
     */
    private static final String[] TITLES = {"Мои гости", "Ловушка", "Рейтинг лайков", "Друзья", "Подписки", "Закладки"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // initPurchase, vkLL, vkLogin, getActivity, REQUEST_CODE and findFaceStartDialog are
        // inherited from BaseActivity.
        initPurchase();

        vkLL = (LinearLayout) findViewById(R.id.vkLL);
        // Visibility is decided only at creation; after a sign-in, recreate runs this again and
        // hides the panel.
        vkLL.setVisibility(VKSdk.isLoggedIn() ? View.GONE : View.VISIBLE);
        findViewById(R.id.vkLoginBTN).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vkLogin();
            }
        });
        findViewById(R.id.findFaceBTN).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same REQUEST_CODE is what onActivityResult checks before treating the result
                // as a photo.
                startActivityForResult(new Intent(getActivity(), HelpFindFaceActivity.class), REQUEST_CODE);
            }
        });

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter keeps created fragments in the FragmentManager and calls getItem
        // only when one for that position doesn't exist yet.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return new AnswerGuestsFragment();
                    case 1: return new TrapGuestsFragment();
                    case 2: return new RatingGuestsFragment();
                    case 3: return new FriendsUsersFragment();
                    case 4: return new FolowersUsersFragment();
                    // Covers position 5, the bookmarks tab, which is the last of the six titles.
                    default: return new BookmarksUsersFragment();
                }
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });

        // Runs on every creation, including the recreate that follows a sign-in.
        findFaceStartDialog();
    }

    /**
     * The photo from the chooser (a content URI from the gallery, a small bitmap from the camera)
     * goes on to the face selection. After a sign-in the screen is built again, so every tab
     * loads the new user's data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The id is read before super.onActivityResult, which may store a new one. Comparing
        // afterwards shows whether a different user signed in.
        String vkId = AppPreferences.getVkId(getApplicationContext());
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser gives RESULT_CANCELED or null data, and nothing is changed.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            try {
                if (data.getData() != null) {
                    InputStream in = getContentResolver().openInputStream(data.getData());
                    // decodeStream gives null for data it cannot decode, and then the check below
                    // does not navigate.
                    tempPhotoBitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } else if (data.getExtras() != null) {
                    // Camera apps return a small thumbnail Bitmap under the "data" extra when no
                    // output URI was given.
                    tempPhotoBitmap = (Bitmap) data.getExtras().get("data");
                }
            } catch (IOException e) {
                // A read error is only logged; the screen stays as it is.
                L.e("photo not read: " + e);
            }
            if (tempPhotoBitmap != null) {
                startActivity(new Intent(getActivity(), SelectFaceActivity.class));
            }
        } else if (!vkId.equals(AppPreferences.getVkId(getApplicationContext()))) {
            recreate();
        }
    }
}
