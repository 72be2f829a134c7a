/*
 * Hosts the app's main screen. It applies the language and theme, builds a navigation drawer
 * chosen by user, language and banner flag, and puts the start fragment named by the "page"
 * preference into frame_container. It also runs a two-step back-press sequence: a press with the
 * drawer closed starts loading an interstitial ad and opens the drawer. A press with the drawer
 * open shows the ad or finishes, and dismissing the ad calls exit(), which sets back and runs
 * onBackPressed again to finish. A launch counter in the "system" preferences shows a login dialog
 * once, and this dialog can start adding an account and relaunch the app.
 */
package ru.daldatia.assistant;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.accountswitcher.AccountHeader;

import java.util.Locale;

import ru.daldatia.assistant.globals.Constants_app;
import ru.daldatia.assistant.utils.LOG;
import ru.daldatia.assistant.utils.Utils;

public class SlideActivityMaterial extends AppCompatActivity{
	DB db;
	SharedPreferences sPref;
	String user;
    private String lang;
	final String LOG_TAG = "SlideActivity";
	/**
	 * Set only by exit(); once true, the next back press with the drawer open finishes right away
	 * and sends an analytics event instead of showing another ad.
	 */
	private boolean back = false;
	/**
	 * Built in onCreate for every user type; onBackPressed dereferences it without a null check.
	 */
	private Drawer.Result drawerResult = null;
	AccountHeader.Result headerResult = null;
	private InterstitialAd mInterstitialAd;
	private CountDownTimer mCountDownTimer;
	public NotificationManager nm;
    private AccountManager mAccountManager;
	AlertDialog.Builder loginDialog;
    String theme_ = "";
    Tracker tracker;
	private TextToSpeech mTTS2;
    private Locale locale;

	protected void onCreate(final Bundle savedInstanceState) {
        db = new DB(this);
        // The returned language code picks the drawer variant and is re-applied in
        // onConfigurationChanged.
        lang = db.set_lang();
		super.onCreate(savedInstanceState);
        tracker = db.getTracker();
        if (tracker != null) {
            tracker.setScreenName(this.getClass().getSimpleName());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SlideActivityMaterial.this);
		sPref = getSharedPreferences("system",MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		// Written on every launch, so the "fragment" preference always starts at "all".
		ed.putString("fragment","all").apply();
        // The chosen name is also stored in Constants_app.theme, which SearchableActivity reads to
        // pick its own style. A null or unknown value becomes "dark".
        theme_ = prefs.getString("theme", "dark");
        if (theme_ != null) {
            switch (theme_) {
                case "light":
                    setTheme(R.style.AppThemeDrawer);
                    Constants_app.theme = "light";
                    break;
                case "dark":
                    setTheme(R.style.AppThemeDrawerGrey);
                    Constants_app.theme = "dark";
                    break;
                case "black":
                    setTheme(R.style.AppThemeDrawerBlack);
                    Constants_app.theme = "black";
                    break;
                default:
                    setTheme(R.style.AppThemeDrawerGrey);
                    Constants_app.theme = "dark";
                    break;
            }
        } else {
                    setTheme(R.style.AppThemeDrawerGrey);
                    Constants_app.theme = "dark";
        }
		
		// Stays true until the back-press finish path sets it to false.
		Constants_app.active = true;
		set_orientation(); // правильная ориентация на планшетах
		user = db.user("login");
		setContentView(R.layout.activity_main);
		setTitle(getResources().getString(R.string.app_name));
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        headerResult = Utils.getAccountHeader(this, savedInstanceState,user, db.get_tarif());
		// Five drawer variants: "sem" gets its own drawer. Any other user gets the Russian or the
		// English drawer by lang, each with an ads version when the banner flag is on.
		if(!user.equals("sem") ) {
			if(lang.equals("ru")) {
				if (db.get_banner()) {
					drawerResult = Utils.createCommonDrawer_ads(this, toolbar, headerResult);
				} else {
					drawerResult = Utils.createCommonDrawer(this, toolbar, headerResult);
				}
			}else{
				if (db.get_banner()) {
					drawerResult = Utils.createCommonDrawer_en_ads(this, toolbar, headerResult);
				} else {
					drawerResult = Utils.createCommonDrawer_en(this, toolbar, headerResult);
				}
			}
		}else {
			drawerResult = Utils.createCommonDrawer_sem(this, toolbar,headerResult);
		}
		drawerResult.setSelectionByIdentifier(1,false);
		// Defaults to "notices"; any unrecognised page also opens the signals fragment, the same
		// as "notices".
		String page = prefs.getString("page", "notices");
		LOG.d(LOG_TAG, page);
		if (page != null) {
			switch (page) {
				case "markets":
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.frame_container, new TabSeccodeStripFragment()).commit();
					break;
				case "portfolio":
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.frame_container, new TabPortfolioStripFragment()).commit();
					break;
				case "notices":
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.frame_container, new TabSignalsStripFragment()).commit();
					break;
				case "favorites":
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.frame_container, new TabFavoritesStripFragment()).commit();
					break;
				case "prices":
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.frame_container, new TabPriceLevelStripFragment()).commit();
					break;
				default:
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.frame_container, new TabSignalsStripFragment()).commit();
					break;
			}
		}else {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.frame_container, new TabSignalsStripFragment()).commit();
		}
		if(db.get_banner()){
				// The counter only grows on launches with the banner enabled. Because the check
				// below uses equality, the dialog appears on exactly one launch: the count moves
				// 14 to 15 and the dialog shows, then 16 and later never trigger it.
				ed.putInt("_login_dialog", sPref.getInt("_login_dialog", 0) + 1).apply();
		}
		if(sPref.getInt("_login_dialog", 0) == 15 && user.contains("user")) {
			// The account manager is only assigned here, and add_new_account relies on it; it is
			// reached only from the dialog opened on the next line.
			mAccountManager = AccountManager.get(this);
			login_dialog();
		}
	}
	private void init_interstitialad(){
		// Loading is asynchronous. mInterstitialAd stays null until onAdLoaded runs, so a back
		// press before then goes straight to exit().
		if(db.get_banner() && db.get_banner_int_start()) {
			String Unit_ID = sPref.getString("add_id","1");
			Unit_ID = getResources().getString(R.string.admob_interstitial_id);
			AdRequest adRequest = new AdRequest.Builder().build();
			LOG.v(LOG_TAG ,"Код рекламмы: " + Unit_ID);
			InterstitialAd.load(this, Unit_ID, adRequest,
					new InterstitialAdLoadCallback() {
						@Override
						public void onAdLoaded(InterstitialAd interstitialAd) {
							// The mInterstitialAd reference will be null until
							// an ad is loaded.
							mInterstitialAd = interstitialAd;
							LOG.i(LOG_TAG, "onAdLoaded");
							mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
								@Override
								public void onAdDismissedFullScreenContent() {
									// Called when fullscreen content is dismissed.
									// Make sure to set your reference to null so you don't
									// show it a second time.
									mInterstitialAd = null;
									LOG.d(LOG_TAG, "The ad was dismissed.");
									// Closing the ad finishes the activity through exit(), so the
									// user does not have to press back a third time.
									exit();
								}

								@Override
								public void onAdFailedToShowFullScreenContent(AdError adError) {
									// Called when fullscreen content failed to show.
									// Make sure to set your reference to null so you don't
									// show it a second time.
									mInterstitialAd = null;
									LOG.d(LOG_TAG, "The ad failed to show.");
								}

								@Override
								public void onAdShowedFullScreenContent() {
									// Called when fullscreen content is shown.
									LOG.d(LOG_TAG, "The ad was shown.");
								}
							});
						}

						@Override
						public void onAdFailedToLoad(LoadAdError loadAdError) {
							LOG.i(LOG_TAG, loadAdError.getMessage());
							mInterstitialAd = null;
						}

					});
		}
	}
	private void showInterstitial() {
		// Show the ad if it"s ready.
		createTimer(5000);
		// The timer is restarted on each call; createTimer cancels any earlier one first.
		mCountDownTimer.start();
		if (mInterstitialAd != null) {
			mInterstitialAd.show(this);
		} else {
			// With no loaded ad the activity still closes, just without the ad.
			exit();
		}
	}
	private void exit(){
		// back must be set before onBackPressed so that the finish branch runs, but only if the
		// drawer is still open at that moment.
		back = true;
		onBackPressed();
	}
	private void createTimer(long milliseconds) {
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
		// 5000 means five seconds, ticking every 50 ms.
		mCountDownTimer = new CountDownTimer(milliseconds, 50) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
			}
		};
	}
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // Re-applies the stored language after each configuration change, so a rotation or
            // system locale change keeps the app's chosen language.
            Locale locale = new Locale(this.lang);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, null);
    }

	@Override
	public void onBackPressed() {
		// An open drawer means this is the second press of the sequence; a closed drawer means the
		// first press, which begins preloading the ad while the drawer opens.
		if(drawerResult.isDrawerOpen()){
			if(back){
				Tracker tracker = db.getTracker();
				if (tracker != null) {
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory("Admob")
							.setAction("CloseSlideActivity")
							.build());
				}
				Constants_app.active = false;
				finish();
			}else{
				// Without both banner flags, the second press finishes directly without setting
				// active to false or sending the close event.
				if(db.get_banner() && db.get_banner_int_start()){
					showInterstitial();
				} else {
					finish();
				}
			}
		} else {
                init_interstitialad();
				drawerResult.openDrawer();
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		LOG.d(LOG_TAG, "onResume");
	}
	@Override
	public void onStart(){
		super.onStart();
	}
	@Override
	public void onPause(){
		super.onPause();
	}
	public void onStop(){
		super.onStop();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SlideActivityMaterial.this);
		// FastRefresh is reset to false every time the activity leaves the screen.
		prefs.edit().putBoolean("FastRefresh", false).apply();
		LOG.d(LOG_TAG, "onStop");
	}
	public void onDestroy(){
		super.onDestroy();
		LOG.d(LOG_TAG, "onDestroy");
	}
	/**
	 * Phones are locked to portrait. Tablets are locked to whichever orientation they have when
	 * the screen is created, and an undefined orientation leaves the request unchanged.
	 */
	private void set_orientation() {// правильная ориентация на планшетах
		if (!db.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		} else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
	}
	private void login_dialog(){
		String dialog_title = getResources().getString(R.string.dialog_login_title);
		String dialog_message = getResources().getString(R.string.login_description);
		String button_ok = getResources().getString(R.string.dialog_ok);
		String button_not = getResources().getString(R.string.dialog_later);
		loginDialog = new AlertDialog.Builder(this);
		loginDialog.setTitle(dialog_title);
		TextView messageView = new TextView(this);
		// From API 24 the mode-taking fromHtml is used; older versions need the single-argument
		// form. The message goes in a TextView with LinkMovementMethod so that links in it can be
		// tapped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			loginDialog.setTitle(Html.fromHtml(dialog_title, Html.FROM_HTML_MODE_LEGACY));
			messageView.setText(Html.fromHtml(dialog_message,Html.FROM_HTML_MODE_LEGACY));
		}else{
			loginDialog.setTitle(Html.fromHtml(dialog_title));
			messageView.setText(Html.fromHtml(dialog_message));
		}
		messageView.setMovementMethod(LinkMovementMethod.getInstance());
		loginDialog.setView(messageView);
		loginDialog.setPositiveButton(button_ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				add_new_account();
			}
		});
		// "Later" and cancel only dismiss. The launch counter has already passed 15, so the dialog
		// does not come back.
		loginDialog.setNegativeButton(button_not, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
			}
		});
		loginDialog.setCancelable(true);
		loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		loginDialog.show();
	}
    public void add_new_account() {
        // Requires mAccountManager from onCreate. An account is only added when none of type
        // "ru.daldatia" exists yet.
        int account_count = mAccountManager.getAccountsByType("ru.daldatia").length;
        // An account is only added when none of type "ru.daldatia" exists yet.
        if( account_count <=  0) {
            addNewAccount("ru.daldatia", "Full access");
        }
    }

    private void addNewAccount(String accountType, String authTokenType) {
        // Passing the activity lets the account manager launch its own sign-in screen. getResult
        // throws if the user cancels or adding fails; the exception is only printed and the app is
        // not relaunched. On success the launch intent restarts the app with CLEAR_TOP.
        mAccountManager.addAccount(accountType, authTokenType, null, null,this, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {

                    Bundle bnd = future.getResult();
                    Context context = getBaseContext();
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
                    /*
                    These flags ensure that the activity is launched as if it were
                    the root activity of the task.
                    */
                    intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                    startActivity( intent );

                    LOG.d("AccountSetup", "AddNewAccount Bundle is " + bnd);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, null);

    }
}
