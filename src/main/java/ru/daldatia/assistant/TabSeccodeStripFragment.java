/*
 * Hosts up to ten swipeable pages of FragmentSeccode lists, plus an optional adaptive banner ad.
 * Each page is created with a "section" argument naming a market group. The pager adapter is
 * chosen by the stored locale and shares the frags and section arrays with a Timer task; both
 * record the shown page in cur_position and refresh it through updateFragment. The timer runs
 * every 100 ms from onStart/onResume until onPause and reads the global
 * Constants_app.seccode_fly_update stamp. A fresh stamp triggers a refresh, and one older than 15
 * seconds starts ASTServiceGetSeccodeOne unless that service is already running. The selected
 * section is also written to the "system" preferences under "SeccodeSection".
 */
package ru.daldatia.assistant;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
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
import java.util.concurrent.TimeUnit;

import ru.daldatia.assistant.fragments.FragmentSeccode;
import ru.daldatia.assistant.globals.Constants_app;
import ru.daldatia.assistant.service.ASTServiceGetSeccodeOne;
import ru.daldatia.assistant.utils.LOG;

public class TabSeccodeStripFragment extends Fragment {

    AdRequest adRequest;
    private MyPagerAdapter_ru adapter_ru;
    private MyPagerAdapter_en adapter_en;
    private AdView mAdView;
    private ViewPager pager;

    /**
     * Page last passed to setPrimaryItem, so the adapters act only when the shown page changes and
     * not on every call.
     */
    private Fragment mCurrentPrimaryItem = null;
    /**
     * section and frags get ten entries each in onCreateView; index i of one matches index i of
     * the other and the pager position, so setPrimaryItem and the timer task read both by
     * position.
     */
    private String[] section;
    Fragment[] frags;
    Bundle args;
    DB db;
    final String LOG_TAG = "TabSeccode";
    SharedPreferences sPref;
    /**
     * Milliseconds since Constants_app.seccode_fly_update, recomputed on every timer tick.
     */
    private long seccode_age;
    private Timer timer;
    private TimerTask tTask;
    /**
     * Never assigned before the adapter is built, so 0 is passed to the adapter constructor, which
     * writes the same value back.
     */
    private int mBehavior;


    /**
     * Timer period in ms, and also the freshness window: a stamp younger than this counts as new
     * in the timer task.
     */
    long interval = 100L;


    /**
     * Index of the page currently shown, written by setPrimaryItem and read from the Timer thread.
     */
    int cur_position = 0;

    /**
     * The timer is stopped here and rebuilt in onStart and onResume, so refreshes and service
     * starts stop while the screen is paused.
     */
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
            // Nulling the timer makes the next schedule() build a new Timer, since a cancelled
            // Timer cannot take new tasks.
            timer.cancel();
            timer = null;
        }

        LOG.d(LOG_TAG, "onPause");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Same "system" preferences file that setPrimaryItem and the timer task write
        // "SeccodeSection" and "fragment" into.
        sPref = getActivity().getSharedPreferences("system", Context.MODE_PRIVATE);

        frags = new Fragment[10];
        section = new String[10];
        section[0] = "FOREX";
        section[1] = "Индексы";
        section[2] = "NYSE,NASDAQ";
        section[3] = "XETR,XPAR";
        section[4] = "XLON";
        section[5] = "CME";
        section[6] = "XHKG";
        section[7] = "XTSE";
        section[8] = "ММВБ";
        section[9] = "ФОРТС";

        // Each fragment gets its own Bundle so its "section" argument stays separate; for example
        // frags[8] receives "ММВБ".
        for (int i = 0; i < 10; i++) {
            args = new Bundle();
            frags[i] = new FragmentSeccode();
            args.putString("section", section[i]);
            frags[i].setArguments(args);
        }

        View view;
        db = new DB(getActivity());

        // Any theme other than "light" or "black" falls back to the gray layout.
        switch (Constants_app.theme) {
            case "light":
                view = inflater.inflate(R.layout.activity_tab_strip_seccode, container, false);
                break;
            case "black":
                view = inflater.inflate(R.layout.activity_tab_strip_black_seccode, container, false);
                break;
            default:
                view = inflater.inflate(R.layout.activity_tab_strip_gray_seccode, container, false);
        }

        PagerSlidingTabStrip tabsStrip = view.findViewById(R.id.tabs);
        pager = view.findViewById(R.id.pager);

        // The banner is created only when the DB flag is set; otherwise mAdView stays null and the
        // ad calls in onResume, onPause and onDestroy are skipped.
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
                    // Once a banner loads, the pager gets a bottom margin for it. Both global
                    // stamps are also set to now, so this screen and the signals screen see a
                    // fresh update on their next timer tick.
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

        // A "ru" locale gets the ten-title adapter and any other locale the nine-title one, so the
        // last section is not paged there. updateFragment repeats this check because only the
        // adapter built here is non-null.
        if (db.get_locale().equals("ru")) {
            adapter_ru = new MyPagerAdapter_ru(getChildFragmentManager(), mBehavior);
            pager.setAdapter(adapter_ru);
        } else {
            adapter_en = new MyPagerAdapter_en(getChildFragmentManager(), mBehavior);
            pager.setAdapter(adapter_en);
        }

        // 4 dp converted to pixels; at density 2.0 this gives 8 px between pages.
        int pageMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        tabsStrip.setViewPager(pager);
        return view;
    }


    /**
     * Needs mAdView to exist already; the size comes from getAdSize, which reads the attached
     * activity's display.
     */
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

        // Width in dp, truncated by the int cast: for example 1080 px at density 2.625 gives 411
        // dp.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }

    @Override
    public void onStop() {
        super.onStop();
        LOG.d(LOG_TAG, "onStop");
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart and onResume both call schedule(); the second call cancels the first timer, so
        // only one task is left running.
        schedule();
        LOG.d(LOG_TAG, "onStart");
    }


    @Override
    public void onResume() {
        super.onResume();

        if (mAdView != null) {

            // If the banner flag has been turned off since the view was built, the ad view is
            // destroyed instead of resumed.
            if (db.get_banner()) {
                mAdView.resume();
            } else {
                mAdView.destroy();
            }
        }
        // перезапуск таймера обновления
        schedule();
        LOG.d(LOG_TAG, "onResume");
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LOG.d("TabSeccode on DestroyView");
        // Resets the stored section to empty once the pager's views are gone.
        sPref.edit().putString("SeccodeSection", "").apply();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyAdView();
        LOG.d("TabSeccode on Destroy");
    }

    private void destroyAdView() {
        if (mAdView != null) {
            mAdView.destroy();
        }
    }


    // Adapter for the viewpager using FragmentStatePagerAdapter
    public class MyPagerAdapter_ru extends FragmentStatePagerAdapter {

        private final String[] TITLES = {getResources().getString(R.string.forex), getResources().getString(R.string.indexs), "US", "EU", "LONDON", "CME", "Hong Kong",
                "Canada",
                getResources().getString(R.string.micex),
                getResources().getString(R.string.forts)};


        public MyPagerAdapter_ru(FragmentManager fm, int behavior) {
            super(fm,behavior);
            mBehavior = behavior;
        }

        /**
         * Called by the pager as the shown page settles. When the page object changes, it moves
         * menu visibility to the new page, records its index in cur_position and stores its
         * section under "SeccodeSection". It also refreshes the page at once if its view is
         * visible, without waiting for the timer.
         */
        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

            SharedPreferences.Editor editor = sPref.edit();
            Fragment fragment = (Fragment) object;
            if(fragment != mCurrentPrimaryItem){
                if(mCurrentPrimaryItem != null) mCurrentPrimaryItem.setMenuVisibility(false);
                if(fragment != null) fragment.setMenuVisibility(true);
                mCurrentPrimaryItem = fragment;
                LOG.d(LOG_TAG,"-==-=-=-=-=-=-=-=-=-"+ mCurrentPrimaryItem + " position: " + position + " fragment: "+ section[position]);
                cur_position = position;
                editor.putString("SeccodeSection", section[position]).apply();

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
            // Ten titles, so positions 0–9 all index frags and section.
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            return frags[position];
        }
    }


    public class MyPagerAdapter_en extends FragmentStatePagerAdapter {

        /**
         * Nine titles: getCount limits the pager to positions 0–8, so frags[9] is never shown
         * through this adapter.
         */
        private final String[] TITLES = {getResources().getString(R.string.forex), getResources().getString(R.string.indexs), "US", "EU", "LONDON", "CME", "Hong Kong", "Canada", getResources().getString(R.string.micex)};


        public MyPagerAdapter_en(FragmentManager fm, int behavior) {
            super(fm,behavior);
            mBehavior = behavior;
        }

        /**
         * Same selection logic as the ten-page adapter, limited to positions 0–8.
         */
        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

            SharedPreferences.Editor editor = sPref.edit();
            Fragment fragment = (Fragment) object;
            if(fragment != mCurrentPrimaryItem){
                if(mCurrentPrimaryItem != null) mCurrentPrimaryItem.setMenuVisibility(false);
                if(fragment != null) fragment.setMenuVisibility(true);
                mCurrentPrimaryItem = fragment;
                LOG.d(LOG_TAG,"-==-=-=-=-=-=-=-=-=-"+ mCurrentPrimaryItem + " position: " + position + " fragment: "+ section[position]);
                cur_position = position;
                editor.putString("SeccodeSection", section[position]).apply();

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



    /**
     * getItem returns frags[pos] in both adapters, so the locale check only has to match the one
     * in onCreateView to reach the non-null adapter.
     */
    private void updateFragment(int pos) {
        if (db.get_locale().equals("ru")) {
            ((FragmentSeccode) adapter_ru.getItem(pos)).update();
        } else {
            ((FragmentSeccode) adapter_en.getItem(pos)).update();
        }
    }

    /**
     * Replaces any running timer with a new one that fires at once and then every interval ms.
     * java.util.Timer runs its tasks one after another on one thread with fixed delay, so the 2 s
     * sleep below stretches the real period to about 2.1 s whenever the else branch runs.
     */
    void schedule() {
        LOG.d(LOG_TAG," start shedule");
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


                // For example, a stamp set 50 ms ago gives 50 < 100, so the page refreshes; at 20
                // s the age is over 15000 and a service start is tried.
                seccode_age = System.currentTimeMillis() - Constants_app.seccode_fly_update;

                if (seccode_age < interval) {
                    if (frags[cur_position].isVisible()) {
                        updateFragment(cur_position);
                    }
                    LOG.d("TabSeccode", "run shedule stock pos:" + cur_position + "  section" + section[cur_position]);
                }

                // getActivity() is null once the fragment is detached, which skips the service
                // start. Ages up to 15000 ms, and stale ones while the service is running, fall to
                // the else branch.
                if (getActivity() != null && seccode_age > 15000 && !isMyServiceRunning(ASTServiceGetSeccodeOne.class, getActivity())) {

                    try {
                        // The "fragment" marker goes both into preferences and into the intent
                        // extra.
                        sPref.edit().putString("fragment", "seccode").apply();
                        Intent i = new Intent(getActivity(), ASTServiceGetSeccodeOne.class);
                        i.putExtra("fragment", "seccode");
                        getActivity().startService(i);
                    } catch (Exception err) {
                        LOG.e("TabSeccode", "Failed to start service ");
                        err.printStackTrace();
                    }
                } else {
                    try {
                        // Blocks the Timer thread, so no other tick runs during the wait.
                        TimeUnit.SECONDS.sleep(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The visible page is refreshed after the pause whatever the stamp; update()
                    // here is called from the Timer thread, not the main thread.
                    if (frags[cur_position].isVisible()) {
                        updateFragment(cur_position);
                    }
                }


            }

        };

        timer.schedule(tTask, 0, interval);
    }

    /**
     * Walks every running service that ActivityManager reports, with Integer.MAX_VALUE as the
     * limit, and matches by full class name; returns false when none match.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                LOG.d("TabSeccode", "Service already running");
                return true;
            }
        }
        LOG.d("TabSeccode", "Service running");
        return false;
    }
}
