/*
 * Shows a tabbed pager of favorites and portfolio fragments under a tab strip, with an optional
 * adaptive banner ad, and keeps the visible page fresh with a background timer. onCreateView
 * builds the fragment and section arrays that the pager adapter and the timer task both index by
 * cur_position. The adapter's setPrimaryItem updates cur_position whenever the primary page
 * changes. The task reads the shared timestamp Constants_app.seccode_fly_update: a recent stamp
 * refreshes the visible page, and a stamp older than ten seconds starts a seccode-fetch service.
 * schedule() runs from onStart and onResume and is cancelled in onPause.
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
import ru.daldatia.assistant.service.ASTServiceGetSeccode;
import ru.daldatia.assistant.service.ASTServiceGetSeccodeOne;
import ru.daldatia.assistant.service.ASTServiceGetTradeOne;
import ru.daldatia.assistant.utils.LOG;

public class TabFavoritesStripFragment extends Fragment {

	final String LOG_TAG = "TabFavorites";
    DB db;
    SharedPreferences sPref;
    private AdView mAdView;
	AdRequest adRequest;

	private TimerTask tTask;
	private Timer timer;
	private long seccode_age;
	/**
	 * Used both as the timer period and as the freshness window: a timestamp younger than 100 ms
	 * counts as a new update.
	 */
	long interval = 100;                  //Интервал вызова задачи в мс
	private Context mContext;
	private ViewPager pager;
    /**
     * Written by MyPagerAdapter.setPrimaryItem on the UI thread and read by the timer task on the
     * Timer's own thread.
     */
    private int cur_position = 0;
    public MyPagerAdapter adapter;
    private Fragment mCurrentPrimaryItem = null;
    /**
     * Indexes line up with section: position 0 is FragmentFavorites/"favorites" and position 1 is
     * FragmentPortfolio/"portfolio".
     */
    private Fragment[] frags = null;
    private int mBehavior;
    private String[] section = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layoutId= R.layout.activity_tab_strip_admob;
        View view;
        // The arrays are filled before the adapter is created because getItem returns these exact
        // instances.
        frags = new Fragment[2];
        section = new String[2];
        int i = 0;
        frags[i] = new FragmentFavorites();
        section[i] =  "favorites";
        i++;
        frags[i] = new FragmentPortfolio();
        section[i] =  "portfolio";
        i++;
        db = new DB(getActivity());
		sPref = getActivity().getSharedPreferences("system", Context.MODE_PRIVATE);
        // Any theme other than "black" or "light" falls through to the gray layout.
        switch(Constants_app.theme) {
            case "black": layoutId= R.layout.activity_tab_strip_admob_black; break;
            case "light": layoutId= R.layout.activity_tab_strip_admob; break;
            default: layoutId= R.layout.activity_tab_strip_admob_gray;  break;
        }
        view = inflater.inflate(layoutId, container, false);
        PagerSlidingTabStrip tabs = view.findViewById(R.id.tabs);
        pager = view.findViewById(R.id.pager);
        // When the banner is off, mAdView stays null, which is what the null checks in onPause,
        // onResume and destroyAdView rely on.
        if (db.get_banner()) {
            FrameLayout adContainerView = view.findViewById(R.id.ad_view_container);
            mAdView = new AdView(getActivity());
            adContainerView.addView(mAdView);
            mAdView.setAdUnitId(getResources().getString(R.string.admob_banner_id));
            loadBanner();
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Adds bottom margin to the pager so the loaded banner does not cover it, then
                    // stamps both update times with now, so the next timer tick sees an age under
                    // 100 ms and refreshes the visible page.
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)pager.getLayoutParams();
                    marginLayoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.BannerBottom);
                    Constants_app.seccode_fly_update = System.currentTimeMillis();
                    Constants_app.signals_fly_update = System.currentTimeMillis();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Code to be executed when an ad request fails.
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
        // mBehavior still holds its default 0 here; the adapter constructor writes the same value
        // back into the field.
        adapter = new MyPagerAdapter(getChildFragmentManager(), mBehavior);
        pager.setAdapter(adapter);
        // Converts 4 dp to pixels for the gap between pages; at density 2.0 this gives 8 px.
        final int pageMargin = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                        .getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        tabs.setViewPager(pager);
        LOG.d(LOG_TAG, "TabFavorite onCreateView");
        // Records the section of the starting page, "favorites" since cur_position begins at 0, in
        // the "system" preferences.
        sPref.edit().putString("SeccodeSection", section[cur_position]).apply();
        return view;
	}

	private void loadBanner() {
        // Create an ad request.
        adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        // Set the adSize in the AdView.
        mAdView.setAdSize(adSize);
        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);
    }
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display =getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the screen width to dp for the adaptive banner, e.g. 1080 px / 2.625 density =
        // 411 dp.
        int adWidth = (int) (widthPixels / density);

        // Return the optimal size depends on the orientation
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }

    /**
     * Only position 0 has a refresh action; any other position does nothing. The cast holds
     * because getItem(0) returns the FragmentFavorites built in onCreateView.
     */
    private void updateFragment(int position) {
        switch (position) {
            case 0:
                ((FragmentFavorites) adapter.getItem(0)).update();
                break;
        }
    }

//Расписание
	void schedule() {
	    LOG.d(LOG_TAG," start shedule");
	    // Cancelling the old timer and task first keeps a single timer alive, even though both
	    // onStart and onResume call schedule().
	    if (timer != null){
            timer.cancel();
            timer = null;
        }
		if (tTask != null){
            tTask.cancel();
            tTask = null;
        }
            timer = new Timer();
            tTask = new TimerTask() {
                public void run() {
                    // Age in milliseconds of the last shared update; below 100 means it arrived
                    // within roughly one timer tick.
                    seccode_age = System.currentTimeMillis() - Constants_app.seccode_fly_update;
                    if (seccode_age < interval) {
                        if (frags[cur_position].isVisible()) {
                            LOG.d(LOG_TAG, "Обновили фрагмент");
                            updateFragment(cur_position);
                        }
                        LOG.d(LOG_TAG, "run shedule stock pos:" + cur_position + "  section" + section[cur_position]);
                    }
                    // The task runs on a Timer thread and can fire after the fragment is detached,
                    // when getActivity() returns null, so the service start is skipped then.
                    if (getActivity() != null) {
                        // When the data is over ten seconds old and no ASTServiceGetSeccodeOne
                        // instance is running, the service is started and the run returns early.
                        // The refresh then waits until the service bumps the timestamp.
                        if (seccode_age > 10000 && !isMyServiceRunning(ASTServiceGetSeccodeOne.class, getActivity())) {
                            try {
                                sPref.edit().putString("fragment", "favorite").apply();
                                // запускаем сервис передаем класс сервиса
                                Intent intent = new Intent(getActivity(), ASTServiceGetSeccodeOne.class);
                                intent.putExtra("fragment", "favorite");
                                getActivity().startService(intent);
                                return;
                            } catch (Exception e) {
                                LOG.e(LOG_TAG, "Failed to start service ");
                                e.printStackTrace();
                                return;
                            }
                        }
                    }
                    try {
                        // Sleeping inside run blocks the Timer thread. Timer.schedule with a
                        // period is fixed-delay, so on this path the next run starts about 100 ms
                        // after the 2 s sleep ends.
                        TimeUnit.SECONDS.sleep(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (frags[cur_position].isVisible()) {
                        updateFragment(cur_position);
                    }
                }
            };
            timer.schedule(tTask, 0L, interval);
	}
	/**
	 * Compares the class name against every running service reported by ActivityManager; it
	 * returns true at the first match and false if none matches.
	 */
	public boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                LOG.d(LOG_TAG, "Service already running");
                return true;
            }
        }
        LOG.d(LOG_TAG, "Service running");
        return false;
    }

	/**
	 * Called from setPrimaryItem when the primary position is 1 or 2. A start failure is only
	 * logged.
	 */
	private void startserviceTrade() {
	    try {
            // запускаем сервис передаем класс сервиса
            Intent intent = new Intent(getActivity(), ASTServiceGetTradeOne.class);
            getActivity().startService(intent);
            LOG.d(LOG_TAG, "start service Trade");
        } catch (Exception e)
        {
            LOG.e(LOG_TAG, "Failed to start service Trade");
        }
	}
	private void startserviceSeccode() {
        try {
            // The "fragment" preference is written before the service is started. Any exception
            // from the start is logged and swallowed.
            sPref.edit().putString("fragment", "favorite").apply();
            // запускаем сервис передаем класс сервиса
            Intent intent = new Intent(getActivity(), ASTServiceGetSeccode.class);
            getActivity().startService(intent);
            LOG.d(LOG_TAG, "start service Seccode");
        } catch (Exception e)
        {
            LOG.e(LOG_TAG, "Failed to start service Seccode");
            e.printStackTrace();
        }
	}

	public class MyPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Each title array holds one entry, so getCount returns 1 whichever branch is taken.
		 */
		private final String[] TITLES = { getResources().getString(R.string.favorites)};
        private final String[] TITLES_sem = { getResources().getString(R.string.favorites)};


		public MyPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
            mBehavior = behavior;
		}
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            Fragment fragment = (Fragment) object;
            if (fragment != mCurrentPrimaryItem) {
                if (mCurrentPrimaryItem != null) {
                    mCurrentPrimaryItem.setMenuVisibility(false);
                }
                if (fragment != null) {
                    fragment.setMenuVisibility(true);
                }
                mCurrentPrimaryItem = fragment;
                cur_position = position;
                if (frags[cur_position].isVisible()) {
                    updateFragment(cur_position);
                }
                if (cur_position == 1 || cur_position == 2) {
                    startserviceTrade();
                }
                sPref.edit().putString("SeccodeSection", section[cur_position]).apply();
            }
        }
		@Override
		public CharSequence getPageTitle(int position) {
            // The logins "demo_one" and "demo_two" select TITLES_sem; every other login, including
            // any other demo name, uses TITLES.
            if (db.user("login").equals("demo_one") || db.user("login").equals("demo_two")) {
                return TITLES_sem[position];
            } else {
                return TITLES[position];
            }
		}

		@Override
		public int getCount() {
            if (db.user("login").equals("demo_one") || db.user("login").equals("demo_two")) {
                return TITLES_sem.length;
            } else {
                return TITLES.length;
            }
        }

		@Override
		public Fragment getItem(int position) {
			// Returns the prebuilt instances rather than new ones, so updateFragment and the timer
			// act on the same fragment objects the pager shows.
			return frags[position];
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mAdView != null) {
            mAdView.pause();
        }
		// Both the task and the timer are cancelled on pause so no background refresh or service
		// start runs while the fragment is not in the foreground; onResume recreates them.
		if (tTask != null) {
            tTask.cancel();
        }
		if (timer != null){
            timer.cancel();
            timer = null;
        }
		LOG.d(LOG_TAG, "TabFavorite onPause");
	}

	@Override
	public void onStart() {
	    super.onStart();
        schedule();
		LOG.d(LOG_TAG, "TabFavorite onStart");
	}

	@Override
	public void onStop() {
	    super.onStop();
		LOG.d(LOG_TAG, "TabFavorite onStop");
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdView != null) {
            // If the banner setting was switched off after the view was created, the ad view is
            // destroyed instead of resumed.
            if (db.get_banner()) {
                mAdView.resume();
            } else {
                mAdView.destroy();
            }
        }
		// перезапуск таймера обновления
		schedule();
		LOG.d(LOG_TAG, "TabFavorite onResume");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LOG.d(LOG_TAG, "TabFavorite on DestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyAdView();
		LOG.d(LOG_TAG, "TabFavorite on Destroy");
	}

    /**
     * The null check covers the case where no banner was created in onCreateView.
     */
    private void destroyAdView() {
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

}
