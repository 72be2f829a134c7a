/*
 * Hosts two swipeable pages, live signals (FragmentSignals) and their archive
 * (FragmentSignalsArchive), with an optional adaptive banner ad. A Timer task polls every 200 ms
 * and refreshes the shown page only when the global Constants_app.signals_fly_update stamp differs
 * from the last value it saw. On a page change, the adapter's setPrimaryItem records the shown
 * page in cur_position and refreshes it directly. The timer starts in onCreateView, is rebuilt in
 * onResume and is stopped in onPause. Each tick also turns a "true" value of the "notify"
 * preference into "false".
 */
package ru.daldatia.assistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import astuetz.PagerSlidingTabStrip;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.Timer;
import java.util.TimerTask;

import ru.daldatia.assistant.fragments.FragmentSignals;
import ru.daldatia.assistant.fragments.FragmentSignalsArchive;
import ru.daldatia.assistant.globals.Constants_app;

public class TabSignalsStripFragment extends Fragment {

    /**
     * Page fragments in pager order: 0 is live signals, 1 the archive; created anew in each
     * onCreateView.
     */
    Fragment[] frags;

    AdRequest adRequest;
    private MyPagerAdapter adapter;
    private AdView mAdView;

    private ViewPager pager;
    DB db;
    /**
     * Last signals stamp the timer acted on. It starts at 0, so the first tick refreshes unless
     * the global stamp is also 0, and it survives rescheduling, so onResume alone does not force a
     * refresh.
     */
    private long signals_update;
    SharedPreferences sPref;
    private Timer timer;
    private TimerTask tTask;

    final String LOG_TAG = "TabSignals";
    /**
     * Polling period in ms for the timer task.
     */
    long interval = 200L;

    int cur_position = 0;


    private Fragment mCurrentPrimaryItem = null;

    /**
     * Left at 0 and passed to the adapter, which stores it back.
     */
    private int mBehavior;


    /**
     * Casts by position to the matching page class; any position other than 0 or 1 does nothing.
     */
    private void updateFragment(int pos) {
        switch (pos) {
            case 0:
                ((FragmentSignals) adapter.getItem(0)).update();
                break;
            case 1:
                ((FragmentSignalsArchive) adapter.getItem(1)).update();
                break;
        }
    }


    /**
     * Cancels any earlier timer first, so onCreateView followed by onResume leaves one task
     * running; the new task fires at once, then every interval ms on the Timer's own thread.
     */
    private void schedule() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (tTask != null) {
            tTask.cancel();
            tTask = null;
        }
        timer = new Timer();

        tTask = new TimerTask() {
            public void run() {

                SharedPreferences.Editor editor = sPref.edit();
                // A missing key reads as "", which leaves the preference untouched; only "true" is
                // rewritten.
                String notify = sPref.getString("notify", "");
                if (notify.equals("true")) {
                    editor.putString("notify", "false").apply();
                }

                // Refreshes when the shared signals timestamp changed since the last tick.
                if (signals_update != Constants_app.signals_fly_update) {
                    signals_update = Constants_app.signals_fly_update;
                    if (frags[cur_position].isVisible()) {
                        updateFragment(cur_position);
                    }


                }


            }

        };

        timer.schedule(tTask, 0, interval);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        frags = new Fragment[2];
        frags[0] = new FragmentSignals();
        frags[1] = new FragmentSignalsArchive();

        sPref = getActivity().getSharedPreferences("system", Context.MODE_PRIVATE);

        db = new DB(getActivity());

        View view;
        // Any theme other than "light" or "black" gets the gray layout.
        switch (Constants_app.theme) {
            case "light":
                view = inflater.inflate(R.layout.activity_tab_strip_admob, container, false);
                break;
            case "black":
                view = inflater.inflate(R.layout.activity_tab_strip_admob_black, container, false);
                break;
            default:
                view = inflater.inflate(R.layout.activity_tab_strip_admob_gray, container, false);
        }


        PagerSlidingTabStrip tabsStrip = view.findViewById(R.id.tabs);

        pager = view.findViewById(R.id.pager);



        // Without the banner flag mAdView stays null and the ad lifecycle calls are skipped.
        if(db.get_banner()) {
            FrameLayout adContainerView = view.findViewById(R.id.ad_view_container);
            mAdView = new AdView(getActivity());
            adContainerView.addView(mAdView);
            mAdView.setAdUnitId(getResources().getString(R.string.admob_banner_id));
            loadBanner();

            // Set an AdListener to listen to AdMob events
            mAdView.setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(final LoadAdError loadAdError) {
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Gives the pager room above the banner and stamps both global update times;
                    // this class's timer sees the new signals stamp as a change on its next tick.
                    final ViewGroup.MarginLayoutParams viewLayoutParams = (ViewGroup.MarginLayoutParams) pager.getLayoutParams();
                    viewLayoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.BannerBottom);
                    Constants_app.seccode_fly_update = System.currentTimeMillis();
                    Constants_app.signals_fly_update = System.currentTimeMillis();
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                }


                @Override
                public void onAdClicked() {
                    // Code to be executed when the user clicks on an ad.
                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                }
            });
        }
        // mBehavior is still 0 here.
        adapter = new MyPagerAdapter(getChildFragmentManager(),mBehavior);

        pager.setAdapter(adapter);

        int pageMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        tabsStrip.setViewPager(pager);
        // Starts polling once the views are in place; onResume replaces this timer with a new one.
        schedule();
        return view;
    }


    private void loadBanner() {
        // Create an ad request.
        adRequest = new AdRequest.Builder().build();

        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        mAdView.setAdSize(adSize);

        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);

    }

    // Determine the screen width to use for the ad width.
    private AdSize getAdSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // For example, 720 px at density 2.0 gives a 360 dp ad width.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mAdView != null) {
            // If the banner flag was switched off, the ad view is destroyed instead of resumed.
            if (db.get_banner()) {
                mAdView.resume();
            } else {
                mAdView.destroy();
            }
        }

        schedule();
    }


    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }

        if (tTask != null) {
            tTask.cancel();
        }

        if (timer != null) {
            // Nulled so schedule() builds a new Timer, since a cancelled one cannot be reused.
            timer.cancel();
            timer = null;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyAdView();
    }

    private void destroyAdView() {
        if (mAdView != null) {
            mAdView.destroy();
        }
    }


    // Adapter for the viewpager using FragmentStatePagerAdapter
    public class MyPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Two titles, matching the two entries of frags.
         */
        private final String[] TITLES = {getResources().getString(R.string.notifications), getResources().getString(R.string.notifications_arch)};


        public MyPagerAdapter(FragmentManager fm, int behavior) {
            super(fm,behavior);
            mBehavior = behavior;
        }

        /**
         * Acts only when the page object changes: moves menu visibility, records the index for the
         * timer and refreshes the new page at once if its view is visible.
         */
        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

            Fragment fragment = (Fragment) object;
            if(fragment != mCurrentPrimaryItem){
                if(mCurrentPrimaryItem != null) mCurrentPrimaryItem.setMenuVisibility(false);
                if(fragment != null) fragment.setMenuVisibility(true);
                mCurrentPrimaryItem = fragment;
                cur_position = position;

                if(frags[cur_position].isVisible()) {
                    updateFragment(cur_position);
                }
            }

        }


        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            return frags[position];
        }
    }

}
