/*
 * Builds a themed two-page pager for FragmentPriceLevel and FragmentPriceLevelLib, optionally adds
 * an adaptive banner under it, and polls from a background timer to keep the first page refreshed.
 * onCreateView picks the layout from Constants_app.theme, wires MyPagerAdapter to the ViewPager
 * and tab strip, and stores "favorites" under "SeccodeSection" in the "system" preferences. Each
 * tick measures the age of Constants_app.seccode_fly_update to choose between refreshing the
 * visible page and starting ASTServiceGetSeccodeOne. setPrimaryItem sets cur_position on the main
 * thread, and the timer thread reads it. onPause also stops ASTServiceGetSeccode.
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

import ru.daldatia.assistant.fragments.FragmentPriceLevel;
import ru.daldatia.assistant.fragments.FragmentPriceLevelLib;
import ru.daldatia.assistant.globals.Constants_app;
import ru.daldatia.assistant.utils.LOG;

/**
 * This is the price-level version of the pager. It has two pages, target prices and the targets
 * library. It restarts the timer in both onStart and onResume.
 */
public class TabPriceLevelStripFragment extends Fragment {

  /**
   * Null unless db.get_banner() returned true in onCreateView; every later use checks for null.
   */
  private AdView mAdView;
  AdRequest adRequest;

  private MyPagerAdapter adapter;

  final String LOG_TAG = "TabPL";

  SharedPreferences sPref;
  private ViewPager pager;

  private Timer timer;
  private TimerTask tTask;
  /**
   * Both the timer period and the upper bound on seccode_age for treating the stamp as new.
   */
  long interval = 100; // время обновления  milliseconds
  private long seccode_age;
  DB db;

  /**
   * Written by setPrimaryItem and read by the timer thread; it indexes frags and TITLES alike.
   */
  int cur_position = 0;
  private Fragment mCurrentPrimaryItem = null;

  /**
   * frags[0] and frags[1] back pages 0 and 1, in the order of TITLES.
   */
  Fragment[] frags;
  private int mBehavior;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view;

    sPref = getActivity().getSharedPreferences("system", Context.MODE_PRIVATE);

    frags = new Fragment[2];

    frags[0] = new FragmentPriceLevel();

    frags[1] = new FragmentPriceLevelLib();

    db = new DB(getActivity());

    // Theme values other than "light" and "black" fall through the default label into the gray
    // layout.
    switch (Constants_app.theme) {
      case "light":
        view = inflater.inflate(R.layout.activity_tab_strip_admob, container, false);
        break;
      default:
      case "gray":
        view = inflater.inflate(R.layout.activity_tab_strip_admob_gray, container, false);
        break;
      case "black":
        view = inflater.inflate(R.layout.activity_tab_strip_admob_black, container, false);
        break;
    }

    // Set up PagerSlidingTabStrip

    PagerSlidingTabStrip tabs = view.findViewById(R.id.tabs);
    pager = view.findViewById(R.id.pager);

    // The banner and its listener are set up only when db.get_banner() returns true.
    if (db.get_banner()) {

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
          // Makes room under the pager once the banner has loaded; the pager must carry
          // MarginLayoutParams for the cast to succeed.
          p.bottomMargin = getResources().getDimensionPixelSize(R.dimen.BannerBottom);

          // принудительно обновить
          Constants_app.seccode_fly_update = System.currentTimeMillis();

          // Setting the stamp to now lets a tick within 100 ms refresh the page and keeps
          // seccode_age far below the 10 s threshold for starting the load service.
          Constants_app.signals_fly_update = System.currentTimeMillis();

        }

        @Override
        public void onAdClicked() {

        }
      });

    }

    adapter = new MyPagerAdapter(getChildFragmentManager(),mBehavior);

    pager.setAdapter(adapter);

    final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
        .getDisplayMetrics());
    // Page gap of 4 dp in pixels, e.g. 12 px at density 3.0.
    pager.setPageMargin(pageMargin);

    // Set PagerSlidingTabStrip to ViewPager
    tabs.setViewPager(pager);

    // This value is fixed: "favorites" is stored whichever page is shown, and setPrimaryItem here
    // does not change it.
    sPref.edit().putString("SeccodeSection", "favorites").apply();

    return view;


  }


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

    // Width in dp, truncated: 720 px at density 2.0 gives 360 dp for the adaptive banner.
    int adWidth = (int) (adWidthPixels / density);

    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
  }


  // обновление окна данных
  private void updateFragment(int i){
    // Only position 0 is refreshed; position 1 is not updated by this class.
    switch (i){
      case 0:
        ((FragmentPriceLevel) adapter.getItem(0)).update();
        break;
    }
  }

  /**
   * Writes "fragment" = "favorite" and starts ASTServiceGetSeccode; failures are caught and
   * logged.
   */
  private void startserviceSeccode() {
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
  public void onStart() {
    super.onStart();

    // First start of the polling timer; onResume right after it replaces this timer with a new
    // one.
    schedule();

    LOG.d("TabPriceLevel onStart");
  }

  @Override
  public void onDestroy() {

    super.onDestroy();

    // Releases the banner, if one was created.
    destroyAdView();

  }

  private void destroyAdView() {

    if (mAdView != null) {
      mAdView.destroy();
    }

  }

  @Override
  public void onResume() {
    super.onResume();

    // Re-reads the banner flag on resume; a false value destroys the AdView but leaves mAdView
    // set.
    if (mAdView != null) {

      if(db.get_banner()) {

        mAdView.resume();

      }else{

        mAdView.destroy();
      }

    }

    // перезапуск таймера обновления
    schedule();
  }

  @Override
  public void onPause() {
    super.onPause();


    if ( mAdView != null ){
      mAdView.pause();
    }

    // Cancelling the task and the timer stops all ticks while the fragment is paused.
    if (tTask != null) {
      tTask.cancel();
    }
    if (timer != null) {
      timer.cancel();
      timer=null;
    }

    // останавливаем сервис загрузки seccode
    getActivity().stopService(new Intent(getActivity(), ru.daldatia.assistant.service.ASTServiceGetSeccode.class));

    LOG.d(LOG_TAG,"onPause");

  }

  // таймер для перетягивания и парсинга данных
  void schedule() {

    LOG.d(LOG_TAG," start shedule");

    // Cancelling any previous timer first means onStart plus onResume leave a single polling
    // timer.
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

        // Example: a stamp 70 ms old gives 70 < 100, so the visible page is refreshed.
        if (seccode_age < interval) {
          if (  frags[cur_position].isVisible() ){
            updateFragment(cur_position);
          }

        }

        // если нет обновлений, открыта активити и не запущен сервис на прочитку данных,
        // запускаем сервис
        if (getActivity() != null && seccode_age > 10000 && !isMyServiceRunning(ru.daldatia.assistant.service.ASTServiceGetSeccodeOne.class, getActivity())) {

          // Runs when the activity is attached, the stamp is older than 10000 ms and
          // ASTServiceGetSeccodeOne is not running; exceptions are logged and polling continues.
          try {

            sPref.edit().putString("fragment", "favorite").apply();

            Intent i = new Intent(getActivity(), ru.daldatia.assistant.service.ASTServiceGetSeccodeOne.class);
            i.putExtra("fragment", "favorite");
            getActivity().startService(i);

          } catch (Exception e) {
            LOG.e("TabPL", "Failed to start service ");
            e.printStackTrace();

          }
        } else {

          // Otherwise the timer thread sleeps 2 s before refreshing; since Timer.schedule with a
          // period uses fixed delay, ticks then arrive about every 2.1 s.
          try {
            TimeUnit.SECONDS.sleep(2);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }


          if (frags[cur_position].isVisible()) {
            updateFragment(cur_position);
          }
        }

      }
    };

    // The first tick runs with no delay.
    timer.schedule(tTask, 0L, interval);

  }

  /**
   * Compares fully qualified class names against ActivityManager.getRunningServices and returns on
   * the first match.
   */
  public boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        LOG.d("TabPL","Service already running");
        return true;
      }
    }
    LOG.d("TabPL","Service running");
    return false;
  }

  public class MyPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Read from the outer fragment's resources when the adapter is built in onCreateView; the two
     * entries make getCount return 2.
     */
    private final String[] TITLES = { getResources().getString(R.string.menu_target_prices), getResources().getString(R.string.menu_library_targets) };

    public MyPagerAdapter(FragmentManager fragmentManager, int behavior) {

      super(fragmentManager,behavior);

      mBehavior = behavior;

    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {



      // The base implementation is not called; the work below runs only when the primary fragment
      // changes, and unlike the portfolio pager no preference is written here.
      Fragment fragment = (Fragment) object;
      if (fragment != mCurrentPrimaryItem) {
        if (mCurrentPrimaryItem != null) {
          mCurrentPrimaryItem.setMenuVisibility(false);
        }
        if (fragment != null) {
          fragment.setMenuVisibility(true);
        }
        mCurrentPrimaryItem = fragment;

        cur_position=position;

        // Refreshes right on the page switch instead of waiting for the next tick.
        if ( frags[cur_position].isVisible() ){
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

      // Hands back the same prebuilt instance on every call for a position.
      return frags[position];

    }
  }
}
