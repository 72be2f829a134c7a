/*
 * Builds a themed tab pager over fixed fragment instances, optionally adds an adaptive banner
 * under it, and keeps the visible page refreshed from a background timer. onCreateView picks the
 * layout from Constants_app.theme, wires MyPagerAdapter to the ViewPager and the tab strip, and
 * stores the current section name in the "system" preferences. The timer task measures the age of
 * Constants_app.seccode_fly_update. A fresh stamp refreshes page 0, and a stamp older than 10 s
 * starts ASTServiceGetSeccodeOne when that service is not running. The banner's load callback
 * resets the stamp, and the adapter's setPrimaryItem writes cur_position on the main thread while
 * the timer thread reads it.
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

import ru.daldatia.assistant.fragments.FragmentFavorites;
import ru.daldatia.assistant.fragments.FragmentPortfolio;
import ru.daldatia.assistant.globals.Constants_app;
import ru.daldatia.assistant.utils.LOG;

/**
 * Hosts a tab pager over prebuilt child fragments, an optional adaptive banner, and a 100 ms timer
 * that refreshes the visible page. The timer is started in onStart and again in onResume and
 * stopped in onPause; schedule() replaces a running timer.
 */
public class TabPortfolioStripFragment extends Fragment {

    /**
     * Created only when db.get_banner() returns true in onCreateView; otherwise it stays null,
     * which is why onPause, onResume and destroyAdView test it first.
     */
    private AdView mAdView;
    AdRequest adRequest;

    public MyPagerAdapter adapter;

    final String LOG_TAG = "TabFavorite";

    /**
     * The "system" preferences; this class writes the keys "SeccodeSection" and "fragment" into
     * it.
     */
    SharedPreferences sPref;
    private ViewPager pager;
    private int mBehavior;

    /**
     * Holds the Timer made by the latest schedule() call; onPause cancels it and sets it to null,
     * while tTask keeps its cancelled task until the next schedule().
     */
    private Timer timer;
    private TimerTask tTask;
    /**
     * Used twice: as the timer period and as the freshness limit for seccode_age, so a stamp
     * counts as new only during the 100 ms after it is set.
     */
    long interval = 100; // время обновления  milliseconds
    /**
     * Written only by the timer thread, once per tick.
     */
    private long seccode_age;
    DB db;

    /**
     * Indexed by page position, the same index used for section and cur_position.
     */
    private Fragment[] frags;
    /**
     * section[i] is the name stored under "SeccodeSection" when page i becomes primary.
     */
    private String[] section;
    /**
     * Set by setPrimaryItem on the main thread and read by the timer thread; as a fragment field
     * it keeps its value when the view is recreated.
     */
    private int cur_position = 0;
    /**
     * The last fragment passed to setPrimaryItem; compared by reference, so repeated calls for the
     * same page do nothing.
     */
    private Fragment mCurrentPrimaryItem = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;

         frags = new Fragment[3];
        section = new String[3];

        frags[0] = new FragmentPortfolio();
        section[0] = "portfolio";
        frags[1] = new FragmentFavorites();
        section[1] = "favorites";

        db = new DB(getActivity());

        sPref = getActivity().getSharedPreferences("system", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();

        // The default label sits just above "gray", so any theme other than "light" or "black"
        // falls through to the gray layout; a null theme makes the String switch throw
        // NullPointerException.
        switch(Constants_app.theme){
            case "light":
                view = inflater.inflate(R.layout.activity_tab_strip_admob, container, false );
            break;
            default:
            case "gray":
                view = inflater.inflate(R.layout.activity_tab_strip_admob_gray, container, false );
            break;
            case "black":
                view = inflater.inflate(R.layout.activity_tab_strip_admob_black, container, false );
            break;
        }

        // Set up PagerSlidingTabStrip

        PagerSlidingTabStrip tabs = view.findViewById(R.id.tabs);
        pager = view.findViewById(R.id.pager);

        // The banner is built only when db.get_banner() returns true; without it the pager keeps
        // its layout margin and mAdView stays null.
        if(db.get_banner()) {

            // управление баннером

            FrameLayout adContainerView = view.findViewById(R.id.ad_view_container);

// Step 1 - Create an AdView and set the ad unit ID on it.
            mAdView = new AdView(getActivity());
            adContainerView.addView(mAdView);
            mAdView.setAdUnitId(getResources().getString(R.string.admob_banner_id));

            loadBanner();

        // расставить обрабатываки на ивенты
        // после загрузки баннера освобождаем под него место внизу pager
            mAdView.setAdListener(new AdListener() {


                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {

                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdClosed() {

                }

                @Override
                public void onAdLoaded() {

                    super.onAdLoaded();

                    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) pager.getLayoutParams();
                    // Reserves BannerBottom pixels under the pager so the loaded banner does not
                    // cover the page; the cast requires the pager's parent to supply
                    // MarginLayoutParams.
                    p.bottomMargin = getResources().getDimensionPixelSize(R.dimen.BannerBottom);

                    // принудительно обновить
                    Constants_app.seccode_fly_update = System.currentTimeMillis();
                    // Stamping both values with the current time lets a timer tick within the next
                    // 100 ms see seccode_age below interval and refresh the page; that fresh age
                    // also keeps the tick from starting the load service.
                    Constants_app.signals_fly_update = System.currentTimeMillis();

                }

                @Override
                public void onAdClicked() {

                }
            });

        }

        // mBehavior is still 0 at this point, and the adapter constructor then assigns it back to
        // itself. The pages are managed by this fragment's child fragment manager.
        adapter = new MyPagerAdapter(getChildFragmentManager(),mBehavior);

        pager.setAdapter(adapter);

        // Converts 4 dp to pixels for the gap between pages, e.g. 8 px at density 2.0, or 10 px at
        // density 2.625 after truncating 10.5.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                .getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        // Set PagerSlidingTabStrip to ViewPager
        tabs.setViewPager(pager);

        LOG.d(LOG_TAG + " onCreateView");

        // Stores section[cur_position], which is "portfolio" on first creation, before any page
        // has become primary.
        ed.putString("SeccodeSection", section[cur_position]);
        ed.apply();

        return view;

    }


    /**
     * The ad size must be set before loadAd is called; the request is kept in the adRequest field.
     */
    private void loadBanner() {

        adRequest = new AdRequest.Builder().build();
        // Step 2 - Determine the screen width (less decorations) to use for the ad width.
        AdSize adSize = getAdSize();
        // Step 3 - Set the ad size.
        mAdView.setAdSize(adSize);
        // Step 4 - Start loading the ad in the background.

        mAdView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        // Step 2 - Determine the screen width (less decorations) to use for the ad width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // Converts the display width to density-independent pixels with truncation: 1080 px at
        // density 2.625 gives 411 dp, which becomes the anchored adaptive banner width for the
        // current orientation.
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }


    // обновление окна данных
    private void updateFragment(int i){
        // Only index 0 has an action; any other position leaves its page untouched.
        switch (i){
            case 0:
                ((FragmentPortfolio) adapter.getItem(0)).update();
                break;
        }
    }


    // таймер для перетягивания и парсинга данных
    void schedule() {

        LOG.d(LOG_TAG," start shedule");

        // Cancelling the previous Timer and task first keeps onStart followed by onResume from
        // leaving two timers polling at once.
        if (timer != null) {
            timer.cancel();
            timer=null;
        }
        if (tTask != null) {
            tTask.cancel();
            tTask = null;
        }
        timer = new Timer();
        tTask = new TimerTask() {
            public void run() {

                // если данные недавно обновились — обновляем окно
                seccode_age = System.currentTimeMillis() - Constants_app.seccode_fly_update;
                // Example: a stamp set 40 ms ago gives seccode_age 40, under 100, so the visible
                // page is refreshed at once.
                if (seccode_age < interval) {

                    // Refreshes only a page whose view is currently shown.
                    if ( frags[cur_position].isVisible() ){
                        updateFragment(cur_position);
                    }
                    LOG.d(LOG_TAG, "run shedule stock pos:"+cur_position + "  section"+section[cur_position]);

                }
                // если нет обновлений, открыта активити и не запущен сервис на прочитку данных,
                // запускаем сервис
                if ( getActivity() != null && seccode_age > 10000 && !isMyServiceRunning(ru.daldatia.assistant.service.ASTServiceGetSeccodeOne.class, getActivity()) ) {

                    // Reached only while the activity is attached, the stamp is over 10000 ms old
                    // and ASTServiceGetSeccodeOne is not among the running services; a failure to
                    // start it is logged and the tick ends.
                    try {

                        // The same "favorite" value goes into the preferences and into the intent
                        // extra.
                        sPref.edit().putString("fragment", "favorite").apply();

                        Intent i = new Intent(getActivity(), ru.daldatia.assistant.service.ASTServiceGetSeccodeOne.class);
                        i.putExtra("fragment", "favorite" );
                        getActivity().startService(i);

                    } catch (Exception e) {
                        LOG.e(LOG_TAG,"Failed to start service ");
                        e.printStackTrace();

                    }
                }else{

                    // Every other tick, including the fresh-stamp case above, blocks the timer
                    // thread for 2 s; Timer.schedule with a period uses fixed delay, so the next
                    // tick comes about 100 ms after this run ends, roughly every 2.1 s.
                    try {
                        TimeUnit.SECONDS.sleep(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                    // Visibility is checked again because the page may have changed or been hidden
                    // during the sleep.
                    if ( frags[cur_position].isVisible() ) {
                        updateFragment(cur_position);
                    }
                }


            }
        };

        // The first tick runs immediately, then interval is the delay between runs.
        timer.schedule(tTask, 0L, interval);

    }

    // запущен ли сервис для загрузки
    public boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        // Matches by fully qualified class name over the list from
        // ActivityManager.getRunningServices and returns true on the first match.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                LOG.d(LOG_TAG,"Service already running");
                return true;
            }
        }
        LOG.d(LOG_TAG,"Service running");
        return false;
    }


    /*
     * при выборе страницы запоминаем название секции
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Both title arrays hold the same single portfolio string; they are filled from the outer
         * fragment's resources when the adapter is constructed in onCreateView, while the fragment
         * is attached.
         */
        private final String[] TITLES = {  getResources().getString(R.string.portfolio)};

        private final String[] TITLES_sem = {  getResources().getString(R.string.portfolio)};


        /**
         * Passes the behavior value to the base class, then copies it into the outer mBehavior
         * field.
         */
        public MyPagerAdapter(FragmentManager fragmentManager, int behavior) {

            super(fragmentManager, behavior);

            mBehavior=behavior;


        }



        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {

            // The ViewPager calls this with the current page; the base implementation is not
            // called, so menu visibility is switched here, and the rest runs only when the primary
            // fragment changes.
            Fragment fragment = (Fragment) object;
            if (fragment != mCurrentPrimaryItem) {
                if (mCurrentPrimaryItem != null) {
                    mCurrentPrimaryItem.setMenuVisibility(false);
                }
                if (fragment != null) {
                    fragment.setMenuVisibility(true);
                }
                mCurrentPrimaryItem = fragment;

                // From here on the timer thread refreshes the new position.
                cur_position=position;

                if ( frags[cur_position].isVisible() ){
                    updateFragment(cur_position);
                }

                // для вкладок 1 и 2 запускаем загрузку трейдов
                if ( cur_position==1 || cur_position==2 ){

                    // Positions 1 and 2 also start the trade service each time they become
                    // primary.
                    startserviceTrade();

                }

                // Records the section name of the newly primary page.
                sPref.edit().putString("SeccodeSection", section[cur_position]).apply();
            }
        }


        @Override
        public CharSequence getPageTitle(int position) {

            // Logins "demo_one" and "demo_two" take TITLES_sem, all others TITLES; both arrays
            // give the same title.
            if (db.user("login").equals("demo_one") || db.user("login").equals("demo_two") ) {
                return TITLES_sem[position];
            }else {
                return TITLES[position];
            }

        }

        @Override
        public int getCount() {

            // Returns 1 in both branches, the length of either title array.
            if (db.user("login").equals("demo_one") || db.user("login").equals("demo_two") ) {
                return TITLES_sem.length;
            }else {
                return TITLES.length;
            }

        }


        @Override
        public Fragment getItem(int position) {

            // Returns the prebuilt instance for the position rather than a new fragment, so
            // updateFragment's getItem(0) always yields frags[0].
            return frags[position];

        }
    }


    // старт сервиса по загрузке данных трейдов
    private void startserviceTrade() {
        // Any exception from starting ASTServiceGetTradeOne is caught and only logged.
        try {
        Intent i = new Intent(getActivity(), ru.daldatia.assistant.service.ASTServiceGetTradeOne.class);
        getActivity().startService(i);
            LOG.d(LOG_TAG,"start service Trade");

        } catch (Exception e) {

            LOG.e("tabseccode","Failed to initialize Google Analytics V4");
        }
    }

    // старт сервиса по загрузке и заливки в бвзу данных seccode
    private void startserviceSeccode() {
        // Writes "fragment" = "favorite" before starting ASTServiceGetSeccode; exceptions are
        // caught and logged.
        try {

            sPref.edit().putString("fragment", "favorite").apply();
            Intent i = new Intent(getActivity(), ru.daldatia.assistant.service.ASTServiceGetSeccode.class);
            getActivity().startService(i);
            LOG.d(LOG_TAG,"start service Seccode");

        } catch (Exception e) {

            LOG.e("tabseccode","Failed to initialize Google Analytics V4");
        }
    }

    @Override
    public void onPause() {
        super.onPause();


        // Pausing the banner and cancelling both timer objects stops polling while the fragment is
        // not resumed; tTask is left set, and schedule() cancels it again before replacing it.
        if ( mAdView != null ){
            mAdView.pause();
        }

        if (tTask != null) {
            tTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
            timer=null;
        }

        LOG.d(LOG_TAG + " onPause");

    }

    @Override
    public void onDestroyView () {

        super.onDestroyView();

        LOG.d(LOG_TAG + " on DestroyView");

    }
    @Override
    public void onDestroy () {

        super.onDestroy();

        // Releases the banner created in onCreateView, if any.
        destroyAdView();

        LOG.d(LOG_TAG + " on Destroy");

    }

    // reset banner
    private void destroyAdView() {

        if (mAdView != null) {
            mAdView.destroy();
        }

    }

    @Override
    public void onResume() {
        super.onResume();


        if (mAdView != null) {

            // The banner flag is read again on resume: if it is now false the existing AdView is
            // destroyed, but mAdView keeps the reference, so onPause and onDestroy still call
            // pause and destroy on it.
            if(db.get_banner()) {

                mAdView.resume();

            }else{

                mAdView.destroy();
            }

        }

        // перезапуск таймера обновления
        schedule();

        LOG.d(LOG_TAG + " onResume");
    }

    @Override
    public void onStop() {
        super.onStop();


        LOG.d(LOG_TAG + " onStop");
    }

    @Override
    public void onStart() {
        super.onStart();

        // The polling timer is started here and in onResume, and stopped in onPause.
        schedule();

        LOG.d(LOG_TAG + " onStart");
    }


}
