/*
 * Presents four help pages in a ViewPager with a circle indicator under it. The adapter builds a
 * fresh fragment for each page and gives it a 1-based section number, from which the fragment
 * picks its layout. Pages 1 to 3 get a next button that moves the pager forward through
 * getmViewPager. The last page gets a setup button that opens the Insta form for paid users or the
 * purchase dialog otherwise. Whenever a page becomes visible, its text views replay their typing
 * animation.
 */
package ru.renlavex.guestforvk.view.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dragankrstic.autotypetextview.AutoTypeTextView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Locale;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.preferences.AppPreferences;
import ru.renlavex.guestforvk.view.activity.base.BaseActivity;

/**
 * Shows the trap help pages in a pager.
 */
public class HelpTrapActivity extends BaseActivity {

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;

    private CirclePageIndicator titles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_help);
        initPurchase();

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // The indicator is bound to the same pager, so its dots follow both swipes and next-button
        // jumps; snap mode moves the dot only when a page settles.
        titles = (CirclePageIndicator)findViewById(R.id.titles);
        titles.setViewPager(mViewPager);
        titles.setSnap(true);
        titles.setPageColor(Color.BLACK);
        titles.setStrokeColor(0xffB1B1B1);
    }

    /**
     * Exposes the pager so the page fragments can move it from their next buttons.
     */
    public ViewPager getmViewPager() {
        return mViewPager;
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is made on each call; the section number is position + 1, so
            // positions 0 to 3 become sections 1 to 4.
            Fragment fragment = new DummySectionFragment();
            Bundle args = new Bundle();
            args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at four, matching the four layouts help1 to help4 chosen in onCreateView.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Each of positions 0 to 3 returns a constant title, upper-cased in the default
            // locale; any other position returns null.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return "".toUpperCase(l);
                case 1:
                    return "".toUpperCase(l);
                case 2:
                    return "".toUpperCase(l);
                case 3:
                    return "".toUpperCase(l);
            }
            return null;
        }
    }

    /**
     * A single help page of the pager.
     */
    public static class DummySectionFragment extends Fragment {

        /**
         * The fragment argument representing the section number for a fragment.
         */
        public static final String ARG_SECTION_NUMBER = "section_number";

        private AutoTypeTextView text1TV;
        private AutoTypeTextView text2TV;
        private AutoTypeTextView text3TV;

        private View nextBTN;

        public DummySectionFragment() {
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);

            // When the page becomes visible, each text view that exists restarts its decryption
            // animation at speed 1, with its current text as the target. The null checks matter
            // because the hint can arrive before onCreateView has filled these fields.
            if (isVisibleToUser) {
                L.d("Fragment is visible.");
                if (text1TV != null) {
                    text1TV.setDecryptionSpeed(1);
                    text1TV.animateDecryption(text1TV.getText().toString());
                }

                if (text2TV != null) {
                    text2TV.setDecryptionSpeed(1);
                    text2TV.animateDecryption(text2TV.getText().toString());
                }

                if (text3TV != null) {
                    text3TV.setDecryptionSpeed(1);
                    text3TV.animateDecryption(text3TV.getText().toString());
                }

            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // Reads the 1-based section number set in getItem; getArguments() must not be null, so
            // the fragment has to be created through the adapter.
            final int position = getArguments().getInt(ARG_SECTION_NUMBER);

            View rootView = null;

            if (position == 1) {
                rootView = inflater.inflate(R.layout.help1, container, false);
                nextBTN = rootView.findViewById(R.id.nextBTN);
                // position here is the 1-based section number, which equals the 0-based pager
                // index of the next page: on section 1, at index 0, setCurrentItem(1) shows the
                // second page.
                nextBTN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((HelpTrapActivity) getActivity()).getmViewPager().setCurrentItem(position);
                    }
                });
            } else if (position == 2) {
                rootView = inflater.inflate(R.layout.help2, container, false);
                nextBTN = rootView.findViewById(R.id.nextBTN);
                nextBTN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((HelpTrapActivity) getActivity()).getmViewPager().setCurrentItem(position);
                    }
                });
            } else if (position == 3) {
                rootView = inflater.inflate(R.layout.help3, container, false);
                nextBTN = rootView.findViewById(R.id.nextBTN);
                nextBTN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((HelpTrapActivity) getActivity()).getmViewPager().setCurrentItem(position);
                    }
                });

            } else {
                // Section 4, and any number outside 1 to 3, gets the final layout with the setup
                // button instead of a next button.
                rootView = inflater.inflate(R.layout.help4, container, false);

                Button setupBTN = (Button) rootView.findViewById(R.id.setupBTN);
                setupBTN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The paid check is made at click time, and both branches cast the host
                        // activity to BaseActivity.
                        if (AppPreferences.isPaidVersion(getActivity())) {
                            ((BaseActivity) getActivity()).showInstaForm();
                        } else {
                            ((BaseActivity) getActivity()).showPurchaseDialog();
                        }
                    }
                });

            }

            // These lookups come after the branch, so every layout sets the fields; a layout
            // without one of these ids leaves that field null, which setUserVisibleHint tolerates.
            text1TV = (AutoTypeTextView) rootView.findViewById(R.id.text1TV);
            text2TV = (AutoTypeTextView) rootView.findViewById(R.id.text2TV);
            text3TV = (AutoTypeTextView) rootView.findViewById(R.id.text3TV);

            return rootView;
        }
    }

}
