/*
 * Startup screen that applies the saved theme and refreshes the subscription tier, then opens the
 * main screen. The tier ("Premium", "Light" or "Demo") is read from the "system" preferences at
 * once and updated later by the Play Billing callback. When start ads are enabled, an interstitial
 * load races a 10-second CountDownTimer. The ad callbacks, the timer and the no-ad path all end in
 * start_activity(), and its start_activity flag guards the hand-off. Along the way it updates
 * launch counters and version data, sends analytics events and starts ASTServiceGetSeccodeOne if
 * it is not running.
 */
package ru.daldatia.assistant;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;

import ru.daldatia.assistant.globals.Constants_app;
import ru.daldatia.assistant.service.ASTServiceGetSeccodeOne;
import ru.daldatia.assistant.utils.EmulatorDetector;
import ru.daldatia.assistant.utils.LOG;

public class StartActivityPayV4 extends AppCompatActivity {

    /**
     * Null until InterstitialAd.load succeeds and again after the ad is dismissed or fails to
     * show; the timer reads it to decide whether an ad is still in play.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Created only on the ad path in onCreate, so start_activity() must null-check it before
     * cancelling.
     */
    private CountDownTimer mCountDownTimer;

    public static GoogleAnalytics analytics;
    public static Tracker tracker;
    public NotificationManager nm;

    private BillingClient billingClient;

    String theme_ = "";
    /**
     * Current subscription tier. It is loaded from preferences first and may be overwritten later
     * by the asynchronous billing query.
     */
    String mSub = "Demo";
    long mTimerMilliseconds = 10000;
    SharedPreferences sPref;
    String user;
    DB db;
    GetUser getUserTask;
    String DemoUser ="";                    // Новый демо пользователь
    boolean CheckboxNotify;

    /**
     * Cleared by the timer and by start_activity(), so an ad that finishes loading after launch
     * has begun is not shown.
     */
    boolean Show_ads_int = true;            // Переключатель нужно ли показывать рекламу (true) или нет (false)
    /**
     * Guard read by start_activity(). Whoever wants the hand-off to happen sets it back to true
     * just before calling.
     */
    boolean start_activity = true;

    final String LOG_TAG = "PayV4";

    /**
     * BillingClient.Builder needs a listener to build; the tier itself is taken from
     * queryPurchasesAsync in onCreate.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
    };

    //Подписки
    public static final String SKU_PREMIUM_SUB = "premium_sub_2";     // айд продукта подписки в консоли google play
    public static final String SKU_LIGHT_SUB = "light_sub_2";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        theme_ = prefs.getString("theme", "dark");     //смотрим, какая тема

        // A missing key already yields "dark", so null arises only if null was stored; both null
        // and unknown values fall back to the grey theme. setTheme runs before any setContentView
        // so the layout inflates with it.
        if (theme_ != null) {
            switch (theme_) {
                case "dark":            //Тема "Тёмная"
                    setTheme(R.style.AppThemeDrawerGrey);
                    Constants_app.theme = "dark";
                    break;
                case "black":           //Тема "Черная"
                    setTheme(R.style.AppThemeDrawerBlack);
                    Constants_app.theme = "black";
                    break;
                case "light":           //Тема "Светлая"
                    setTheme(R.style.AppThemeDrawer);
                    Constants_app.theme = "light";
                    break;
                default:
                    setTheme(R.style.AppThemeDrawerGrey);
                    Constants_app.theme = "dark";
                    break;
            }
        }else{
            setTheme(R.style.AppThemeDrawerGrey);
            Constants_app.theme = "dark";
        }

        // "system" is the private preferences file shared by the launch counters, userid, version
        // data and google_sub.
        sPref = getSharedPreferences("system", MODE_PRIVATE);
        // One editor serves the whole method; each put is followed by its own apply().
        SharedPreferences.Editor mEditor = sPref.edit();
        db = new DB(this);

        LOG.d(LOG_TAG, "logs: "+Constants_app.logs);

        // настройка локали приложения
        db.set_lang();

        // настройки подписок
        loadData();
        // enablePendingPurchases() is set on the builder before build().
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        // Connection is asynchronous; the tier update below arrives after onCreate has already
        // moved on.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                LOG.d(LOG_TAG,"startConnections Billing");
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    LOG.d(LOG_TAG, "Billing client successfully set up ");

                    // Ответ на запрос покупок
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult1, list) -> {
                        // The last matching SKU seen decides the tier: a purchase list holding
                        // premium_sub_2 then light_sub_2 ends as "Light". Unknown SKUs leave mSub
                        // unchanged.
                        if (list.size() > 0) {
                            LOG.d(LOG_TAG, "PurchaseList: " + Arrays.toString(list.toArray()));
                            for (Purchase purchase : list) {
                                for (String purchasedSku : purchase.getSkus()) {
                                    LOG.d(LOG_TAG, "Подписка: " + purchasedSku);
                                    if (purchasedSku.equals(SKU_PREMIUM_SUB)) {
                                        mSub = "Premium";
                                    }
                                    if (purchasedSku.equals(SKU_LIGHT_SUB)) {
                                        mSub = "Light";
                                    }

                                }
                            }
                        } else {
                            LOG.d(LOG_TAG, "Подписки отсутствуют.");
                            mSub = "Demo";
                        }

                        // Persisting here lets the next launch's loadData() start from the fresh
                        // tier even before billing answers.
                        saveData();
                    });
                } else {
                    // Handle any other error response codes.
                    mSub = "Demo";

                    // Если что-то помешало установить соединение с Billing, и вызвался
                    // метод onBillingSetupFinished c не OK BillingResponseCode,
                    // не будем блокировать работу приложения
                    // и отработаем без биллинга
                    saveData();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // Анализ рекламы
        if (db.get_banner() && db.get_banner_int_start()) {             // Если реклама при запуске включена
            LOG.d(LOG_TAG, "start banner ========= ");

            setContentView(R.layout.start_app);
            init_interstitialad();                                      // Запускаем инициализацию рекламы
            // The timer caps the wait for an ad: if none has loaded after 10000 ms, onFinish opens
            // the main screen.
            createTimer(mTimerMilliseconds);                            // Запускаем таймер на 10 секунд
            mCountDownTimer.start();                                    // Запускаем обратный отсчет
        }

        db.open();

        // получение демо пользователя
        GetDemoUser();

        // Ключ пользователя Constants_app.userid
        Constants_app.userid = sPref.getString("userid", "");

        // передача в хранилище Crashlytics id пользователя
        FirebaseCrashlytics.getInstance().setUserId(Constants_app.userid);

        // Счетчик запуска версии
        mEditor.putInt("StartApp", sPref.getInt("StartApp", 0) + 1).apply();

        String VersionName = "3.47";    // версия мобильника
        // The block runs once per new version string, since the stored value matches on every
        // later launch.
        if (!sPref.getString("VersionName", "").equals(VersionName)) {

            mEditor.putString("VersionName", VersionName).apply();  // устанавливаем текущую версию

            // Дата обновления приложения
            int AppDateUpdate = ((int) (System.currentTimeMillis() / 1000));
            mEditor.putInt("AppDateUpdate", AppDateUpdate).apply();

            // сбрасываем число новых планов
            mEditor.putInt("NumNewPl", 0).apply();

            // Для того, чтобы показывать рейтинг выставим условие 15 суток
            int InviteRatingDate = sPref.getInt("InviteRatingDate", 0);  //дата следующего вывода для оценки приложения
            // 15 days × 86400 s = 1296000 s. If AppDateUpdate is 1000000, in15days is 2296000. The
            // stored date is only raised, never pulled earlier.
            int in15days = AppDateUpdate +  1296000;
            if (InviteRatingDate < in15days){
                mEditor.putInt("InviteRatingDate", in15days).apply();
            }
        }
        LOG.d("VersionApp", "-------------------------------- AppDateUpdate: "+sPref.getInt("AppDateUpdate", 0)+
                " ShowDialogRate: "+sPref.getInt("ShowRatingDialog", 0)+
                "  VersionName: "+sPref.getString("VersionName", ""));

        // Assigns user inside the log call; the analytics tracker below uses this value as "&uid".
        LOG.p("User", user = db.user("login"));
        LOG.p("get_locale()", db.get_locale());

        // Объект, используемый для отправки событий аналитики
        Tracker tracker = db.getTracker();

        if (tracker != null){
            tracker.set("&uid", user);

            // Посылаем данные по событию
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("UX")
                    .setAction("User Sign In")
                    .build());

            // Посылаем данные по событию
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Admob")
                    .setAction("OpenApp")
                    .build());
        }

        // Only reads the "isNotify" preference (default true) and logs when it is off.
        startAlarm();       // проверка настройки будильника
        nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // проверка девайс или виртуальная машина
        if (EmulatorDetector.isEmulator()) {
            LOG.d(LOG_TAG, "EmulatorDetector ========= "+EmulatorDetector.isEmulator());
        }

        // Имя пакета приложения
        LOG.d(LOG_TAG, "PACKAGE_NAME ========= " + getApplicationContext().getPackageName());

        set_orientation();

        // Запустим службу, если она ещё не запущена
        if (!isMyServiceRunning(ASTServiceGetSeccodeOne.class, this)){

            // startService can throw, for instance when the system refuses a background start; the
            // error is logged and startup continues.
            try {
                LOG.d(LOG_TAG, "Пытаемся запустить сервис ASTServiceGetSeccodeOne");
                startService(new Intent(this, ASTServiceGetSeccodeOne.class));
            } catch (Exception e){
                e.printStackTrace();
                LOG.d(LOG_TAG, "Сервис не запустлся");
            }
        }
        // Stores "all" as the starting fragment key for the screens opened next.
        mEditor.putString("fragment", "all").apply();
        db.get_list_favorites();

        // Same condition as the ad branch, negated, so exactly one of the two paths leads to
        // start_activity() from onCreate.
        if(!(db.get_banner() && db.get_banner_int_start())){
            LOG.d(LOG_TAG, "Start Activity 1");
            start_activity = true;
            start_activity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the billing connection opened in onCreate; the null check covers a destroy before
        // the client was built.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    // сохранение настроек
    void saveData() {
        SharedPreferences sp = getSharedPreferences("system", MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        // Writes the same key and file that loadData() reads, so the tier survives restarts.
        e.putString("google_sub", mSub).apply();
        LOG.d(LOG_TAG, "Saved data: google_sub = " + mSub);
    }

    // загрузка настроек
    void loadData() {
        SharedPreferences sp = getSharedPreferences("system", MODE_PRIVATE);
        // "Demo" is returned when the tier has never been saved, so a fresh install starts as
        // demo.
        mSub = sp.getString("google_sub", "Demo"); // Demo - демоверсия, по умолчанию
        LOG.d(LOG_TAG, "Loaded data: google_sub = " + mSub);
    }

    /**
     * Runs the demo-user lookup off the main thread via GetUser; the result lands in DemoUser and
     * onPostExecute reports failure on the UI thread.
     */
    private void GetDemoUser(){
        // получение демо пользователя

        getUserTask = new GetUser();
        getUserTask.execute("get_user");
    }

    /**
     * Does the same lookup on a plain thread, so it shows its toast through showToast, which posts
     * to the UI thread.
     */
    private class LoadDataThread extends Thread {
        @Override
        public void run() {
            try {
                DemoUser = db.get_user();
                if (DemoUser.equals("")) {
                    showToast(getResources().getString(R.string.server_NotConnect));
                    LOG.d(LOG_TAG, getResources().getString(R.string.server_NotConnect)+" 1");
                } else {
                    LOG.d(LOG_TAG, "getting demo user:" + DemoUser);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void GetDemoUser_new(){
        // запуск потока
        LoadDataThread myThread = new LoadDataThread();
        myThread.start();
    }

    public void showToast(final String toast)
    {
        // Toasts must be created on the UI thread, hence runOnUiThread for callers on worker
        // threads.
        runOnUiThread(() -> Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show());
    }

    // Обращаемся к БД, Устанавливаем ориентацию экрана
    private void set_orientation(){         //для смартфонов - всегда портретная, для планшетов - в зависимости от текущей ориентации
        // Phones are always locked to portrait. Tablets are locked to whatever orientation they
        // have now, and other configuration values leave the request unchanged.
        if (!db.isTablet(StartActivityPayV4.this)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else {                              //для планшетов фиксируется текущая ориентация
            switch (getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT: //портретная
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE: //альбомная
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
            }
        }
    }

    /*
     * очередность запуска
     */
    private void start_activity(){

        // Every path to the main screen comes through here. Clearing the flag and Show_ads_int
        // first means a later callback cannot show the ad or launch again unless it sets the flag
        // back.
        if (start_activity){
            Show_ads_int = false;                                       // рекламу больше не показываем
            start_activity = false;

            // Null when start ads are off, since createTimer only runs on the ad path.
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();                               // сбросим таймер
                LOG.d(LOG_TAG, "Сброс таймера, исключаем повторный запуски приложения");
            }

            if (!db.isTablet(this.getApplication())) {
                // FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the application
                // context, not the activity.
                startActivity(new Intent(this.getApplication(), SlideActivityMaterial.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); // то на смартфоне
                // Finishing removes the startup screen from the back stack, so Back from the main
                // screen does not return here.
                this.finish();                                          // завершим данную активити для освобождения ресурсов
            } else {
                startActivity(new Intent(this.getApplication(), TabletActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); // то на планшете
                this.finish();                                          // завершим данную активити для освобождения ресурсов
            }
        }
    }

    /** Инициализация переменных для рекламных баннеров */
    private void init_interstitialad() {
        // запрос рекламы
        String adUnitId = getResources().getString(R.string.admob_interstitial_id);

        // Initialization is not awaited; the load below is issued right away.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(final InitializationStatus initializationStatus) {
                // The Google Mobile Ads SDK is done. initializing…
            }
        });

        // RequestConfiguration lets you set
        // tagForUnderAgeOfConsent,
        // tagForChildDirectedTreatment,
        // testDeviceIds,
        // maxAdContentRating
        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                .setTestDeviceIds(Constants_app.testDeviceIds)
                .build();
        MobileAds.setRequestConfiguration(requestConfiguration);

        // AdRequest
        AdRequest adRequest = new AdRequest.Builder().build();

        LOG.v(LOG_TAG, "Код рекламмы: " + adUnitId);

        // Asynchronous load; exactly one of onAdLoaded or onAdFailedToLoad is invoked later.
        InterstitialAd.load(
                this,
                adUnitId,
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;

                        LOG.i(LOG_TAG, "onAdLoaded");
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mInterstitialAd = null;
                                LOG.d(LOG_TAG, "The ad was dismissed.");

                                // showInterstitial cleared the flag before showing, so it is
                                // restored here or start_activity() would do nothing.
                                start_activity = true;
                                start_activity();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mInterstitialAd = null;
                                LOG.d(LOG_TAG, "The ad failed to show.");

                                start_activity = true;
                                start_activity();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                LOG.d(LOG_TAG, "The ad was shown.");
                            }
                        });
                        // The ad is shown as soon as it loads, subject to the tier and
                        // Show_ads_int checks.
                        showInterstitial();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        LOG.i(LOG_TAG, loadAdError.getMessage());

                        // The flag is not restored here. If start_activity() already ran, this
                        // call does nothing, so a failed load after launch is harmless.
                        mInterstitialAd = null;
                        start_activity();
                    }
                });
    }

    /** Показать переходную рекламу */
    private void showInterstitial() {
        // Show the ad if it's ready.
        if (mSub.equals("Demo")) {
            // Show_ads_int is false once the timer expired or launch began, so a late ad is
            // dropped.
            if (mInterstitialAd != null && Show_ads_int) {

                // Cleared so that only the ad's dismiss or fail callbacks reopen the path to
                // start_activity().
                start_activity = false;
                mInterstitialAd.show(this);
            }
            else {
                LOG.d(LOG_TAG, "The interstitial ad wasn't ready yet.");
                start_activity();
            }
        }
        else {
            //для всех оплативших
            LOG.d(LOG_TAG, "The interstitial ad wasn't ready yet.");
            start_activity();
        }
    }

    /** Создание таймера, определяющего время анимации сплэш-экрана */
    private void createTimer(final long milliseconds) {
        // Cancels any earlier timer so two countdowns cannot both fire onFinish.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        // 50 ms tick interval with an empty onTick; only onFinish matters.
        mCountDownTimer = new CountDownTimer(milliseconds, 50) {
            @Override
            public void onTick(final long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                LOG.d(LOG_TAG, "Timer is finished. Start Activity");
                // При завершении анимации переход в главную активность Activity
                if (mInterstitialAd == null){
                    LOG.d(LOG_TAG, "Принудительно остановили рекламу и запустили приложение.");
                    Show_ads_int = false;
                    start_activity = true;
                    start_activity();
                }
            }
        };
    }//createTimer

    public void startAlarm() {
        CheckboxNotify = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                .getBoolean("isNotify", true);

        if (!CheckboxNotify) {
            LOG.d("alarm", "запуск будильника отключен");
        }
    }

    // проверим запущен ли сервис, что бы нам дважды его не включить
    public boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                LOG.d(LOG_TAG, "Service already running");
                return true;
            }
        }
        LOG.d(LOG_TAG, "Service is not running");
        return false;
    }

    /**
     * Background lookup of the demo user; the result goes to the DemoUser field, not the task's
     * return value.
     */
    public class GetUser extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LOG.d(LOG_TAG, "freshed db 2");

        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Only the "get_user" command does anything; any other first parameter leaves
                // DemoUser untouched.
                if (params[0].equals("get_user")) {
                    DemoUser = db.get_user();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String res) {
            // Normalises null to "" so the empty check below also covers a missing user and no
            // NullPointerException occurs.
            if (DemoUser == null){
                DemoUser = "";
            }

            if (DemoUser.equals("")) {
                Toast.makeText(getBaseContext(),
                        getResources().getString(R.string.server_NotConnect),
                        Toast.LENGTH_SHORT).show();
            } else {
                LOG.d(LOG_TAG, "getting demo user3:" + DemoUser);
            }
        }
    }
}
