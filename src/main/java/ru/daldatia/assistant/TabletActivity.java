/*
 * Runs the tablet main screen. It inflates a themed layout, puts one of five strip fragments into
 * R.id.cont, and swaps that fragment or opens other screens when TitlesFragment reports a menu
 * click through itemClick. A background GetUser task fetches the demo user, and a toast warns when
 * none comes back. Lifecycle callbacks keep the shared Constants_app.active flag and the
 * FastRefresh preference in step with visibility. They also start ASTServiceOneVoice, while
 * itemClick starts or stops ASTServiceGetSeccode.
 */
package ru.daldatia.assistant;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.daldatia.assistant.Tablet.TitlesFragment;
import ru.daldatia.assistant.globals.Constants_app;
import ru.daldatia.assistant.service.ASTServiceGetSeccode;
import ru.daldatia.assistant.service.ASTServiceOneVoice;
import ru.daldatia.assistant.utils.LOG;

public class TabletActivity extends AppCompatActivity implements TitlesFragment.onItemClickListener {
    /**
     * Last menu index passed to itemClick. It survives recreation through the "position" key in
     * the saved-instance bundle.
     */
    int position = 0;
    /**
     * Set in onCreate from db.set_lang(). itemClick calls equals on it, so it must be non-null
     * before any click arrives.
     */
    private String lang;
	DB db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate, so the orientation is locked to the one the device has at
		// launch before any layout is inflated.
		set_orientation();

		db = new DB(this);
		lang = db.set_lang();
		super.onCreate(savedInstanceState);
		// Cleared here and set true only in onStart and onResume, so code reading
		// Constants_app.active sees false while the activity is still being created.
		Constants_app.active = false;

		// The theme is applied before setContentView so the chosen layout inflates with its
		// styles. A null Constants_app.theme makes this String switch throw NullPointerException,
		// and any unknown value falls to the grey theme and layout.
		switch(Constants_app.theme) {
			case "black":
				setTheme(R.style.AppThemeDrawerBlack);
				setContentView(R.layout.tablet_main_black);
				break;
			case "light":
				setTheme(R.style.AppThemeDrawer);
				setContentView(R.layout.tablet_main);
				break;
			default:
				setTheme(R.style.AppThemeDrawerGrey);
				setContentView(R.layout.tablet_main_gray);
				break;
		}

		// Only a recreated activity has a bundle. The restored index is held in the field and
		// written back by onSaveInstanceState, while the visible fragment below is chosen from
		// preferences.
		if (savedInstanceState!=null) {
			position = savedInstanceState.getInt("position");
		} 	
		showStartFragment();
		// Starts the asynchronous lookup. Its result reaches DemoUser later, after onCreate has
		// returned.
		GetDemoUser();
		user = db.user("login");
		sPref = getSharedPreferences("system", MODE_PRIVATE);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The screen-view hit is sent only when db.getTracker() returns a tracker; a null return
		// skips analytics.
		Tracker tracker = db.getTracker();
		if (tracker != null) {
			tracker.setScreenName(this.getClass().getSimpleName());
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	/**
	 * Picks the first fragment from the "page" key in the default preferences; for example,
	 * "portfolio" gives TabPortfolioStripFragment. A missing key reads as "notices", and null or
	 * unrecognised values also end in TabSignalsStripFragment.
	 */
	void showStartFragment(){
		String page = PreferenceManager.getDefaultSharedPreferences(this).getString("page", "notices");
		LOG.d("StartPage ", page);
		if(page!=null){
			switch(page){
				case "notices":
					getSupportFragmentManager().beginTransaction().replace(R.id.cont, new TabSignalsStripFragment()).commit();
					break;
				case "prices":
					getSupportFragmentManager().beginTransaction().replace(R.id.cont, new TabPriceLevelStripFragment()).commit();
					break;
				case "markets":
					getSupportFragmentManager().beginTransaction().replace(R.id.cont, new TabSeccodeStripFragment()).commit();
					break;
				case "favorites":
					getSupportFragmentManager().beginTransaction().replace(R.id.cont, new TabFavoritesStripFragment()).commit();
					break;
				case "portfolio":
					getSupportFragmentManager().beginTransaction().replace(R.id.cont, new TabPortfolioStripFragment()).commit();
					break;
				default:
					getSupportFragmentManager().beginTransaction().replace(R.id.cont, new TabSignalsStripFragment()).commit();
					break;
			}
		} else {
			getSupportFragmentManager().beginTransaction().replace(R.id.cont, new TabSignalsStripFragment()).commit();
		}
	}

	/**
	 * Menu contract with TitlesFragment: indices 0 to 4 swap the fragment in R.id.cont, indices 5
	 * to 9 open other screens, and any other index only updates position. ASTServiceGetSeccode is
	 * started for indices 2, 3 and 4 and stopped for every other handled index.
	 */
	@Override
	public void itemClick(int position) {
		this.position = position;

		// Any value other than "ru" takes the else branch. The two branches differ only in the
		// help address at index 7; for example, position 7 with "ru" opens the ru page, and with
		// "en" it opens the en page.
		if(lang.equals("ru")) {
			if (position == 0) {
				getSupportFragmentManager().beginTransaction().replace(R.id.cont, new TabSignalsStripFragment()).commit();
				stopService(new Intent(this, ASTServiceGetSeccode.class));
			}

			if (position == 1) {
				getSupportFragmentManager().beginTransaction().replace(R.id.cont, new TabPriceLevelStripFragment()).commit();
				stopService(new Intent(this, ASTServiceGetSeccode.class));
			}

			if (position == 2) {
				getSupportFragmentManager().beginTransaction().replace(R.id.cont, new TabSeccodeStripFragment()).commit();
				startService(new Intent(this, ASTServiceGetSeccode.class));
			}

			if (position == 3) {
				getSupportFragmentManager().beginTransaction().replace(R.id.cont, new TabFavoritesStripFragment()).commit();
				startService(new Intent(this, ASTServiceGetSeccode.class));
			}

			if (position == 4) {
				getSupportFragmentManager().beginTransaction().replace(R.id.cont, new TabPortfolioStripFragment()).commit();
				startService(new Intent(this, ASTServiceGetSeccode.class));
			}

			if (position == 5) {
				// Started from the application context, which is not an activity, so
				// FLAG_ACTIVITY_NEW_TASK is required or startActivity throws. The same holds for
				// indices 6 to 9.
				Intent payIntent = new Intent(getApplicationContext(), ActivityPayV4.class);
				payIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(payIntent);
				stopService(new Intent(this, ASTServiceGetSeccode.class));
			}

			if (position == 6) {
				Intent settingsIntent = new Intent(getApplicationContext(), PrefActivity.class);
				settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(settingsIntent);
				stopService(new Intent(this, ASTServiceGetSeccode.class));
			}

			if (position == 7) {
				Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/ru/description.php#push_problem"));
				helpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(helpIntent);
				stopService(new Intent(this, ASTServiceGetSeccode.class));
			}

			if (position == 8) {
				// startActivity throws if no app handles ACTION_SEND. That exception is swallowed
				// here, and the service is stopped in either case.
				try {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{
							"feedback@support.example"});
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getApplicationContext().getResources().getString(R.string.feedback_sabj));
					emailIntent.setType("plain/text");
					emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(emailIntent);
					stopService(new Intent(this, ASTServiceGetSeccode.class));
				} catch (Exception e) {
					stopService(new Intent(this, ASTServiceGetSeccode.class));
				}
			}

			if (position == 9) {
				// Builds a market: URI by appending this app's own getPackageName() to the details
				// query.
				Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
				rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(rateIntent);
				stopService(new Intent(this, ASTServiceGetSeccode.class));
			}
		} else {
			// Same index mapping as the ru branch, with the en help address at index 7.
			if (position == 0) {
				getSupportFragmentManager().beginTransaction().replace(R.id.cont, new TabSignalsStripFragment()).commit();
				stopService(new Intent(this, ASTServiceGetSeccode.class));
			}

			if (position == 1) {
				getSupportFragmentManager().beginTransaction().replace(R.id.cont, new TabPriceLevelStripFragment()).commit();
				stopService(new Intent(this, ASTServiceGetSeccode.class));
			}

			if (position == 2) {
				getSupportFragmentManager().beginTransaction().replace(R.id.cont, new TabSeccodeStripFragment()).commit();
				startService(new Intent(this, ASTServiceGetSeccode.class));
			}

			if (position == 3) {
				getSupportFragmentManager().beginTransaction().replace(R.id.cont, new TabFavoritesStripFragment()).commit();
				startService(new Intent(this, ASTServiceGetSeccode.class));
			}

			if (position == 4) {
				getSupportFragmentManager().beginTransaction().replace(R.id.cont, new TabPortfolioStripFragment()).commit();
				startService(new Intent(this, ASTServiceGetSeccode.class));
			}

			if (position == 5) {
				Intent payIntent = new Intent(getApplicationContext(), ActivityPayV4.class);
				payIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(payIntent);
				stopService(new Intent(this, ASTServiceGetSeccode.class));
			}

			if (position == 6) {
				Intent settingsIntent = new Intent(getApplicationContext(), PrefActivity.class);
				settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(settingsIntent);
				stopService(new Intent(this, ASTServiceGetSeccode.class));
			}

			if (position == 7) {
				Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/en/description.php"));
				helpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(helpIntent);
				stopService(new Intent(this, ASTServiceGetSeccode.class));
			}

			if (position == 8) {
				try {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{
							"feedback@support.example"});
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getApplicationContext().getResources().getString(R.string.feedback_sabj));
					emailIntent.setType("plain/text");
					emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(emailIntent);
					stopService(new Intent(this, ASTServiceGetSeccode.class));
				} catch (Exception e) {
					stopService(new Intent(this, ASTServiceGetSeccode.class));
				}
			}

			if (position == 9) {
				Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
				rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(rateIntent);
				stopService(new Intent(this, ASTServiceGetSeccode.class));
			}
		}
	}

	/**
	 * demoUserTask keeps the running task reachable. DemoUser is written on the task's background
	 * thread and read in onPostExecute, and user receives db.user("login") during onCreate.
	 */
	GetUser demoUserTask;
	String DemoUser, user;
	private void GetDemoUser() {
		demoUserTask = new GetUser();
		demoUserTask.execute("get_user");
	}

	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the last clicked index under "position", the same key onCreate reads back.
		outState.putInt("position", position);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Also set in onStart, so the flag is true again after each return from a pause.
		Constants_app.active = true;
		LOG.d("SlideActivity ", "onResume");
	}
    
	@Override 
	public void onStart() {
	    super.onStart();
	    Constants_app.active = true;
	    // Runs on every onStart; if the service is already running, startService only delivers
	    // another start request to it.
	    startService(new Intent(this, ASTServiceOneVoice.class));
		// FastRefresh is true only between onStart and onStop. apply() updates the in-memory
		// preferences at once and writes to disk in the background.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("FastRefresh", true).apply();
		LOG.d("TabletActivity", "onStart");
	}
	
	@Override
	public void onPause() {
	    super.onPause();
		LOG.d("TabletActivity", "onPause");
	}
	
	@Override
	public void onStop(){
	    super.onStop();
		// Reverses the onStart write, so FastRefresh is false whenever the activity is not
		// visible.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("FastRefresh", false).apply();
		LOG.d("TabletActivity", "onStop");
		Constants_app.active = false;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		Constants_app.active = false;
		LOG.d("TabletActivity ", "onDestroy");
	}

	@Override
	public void onBackPressed() {
		// Cleared before super.onBackPressed, which may finish the activity.
		Constants_app.active = false;
		super.onBackPressed();
	}
	
	/**
	 * Fetches the demo user off the main thread. doInBackground stores db.get_user() in the outer
	 * DemoUser field and always returns null, so onPostExecute ignores its argument and reads the
	 * field instead.
	 */
	public class GetUser extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
	        super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			try{
				// Only the "get_user" command does any work; any other first argument leaves
				// DemoUser unchanged. An empty params array throws ArrayIndexOutOfBoundsException,
				// which the general handler below catches.
				if (params[0].equals("get_user")) {
					DemoUser = db.get_user();
					LOG.d("TabletActivity", "user: " + DemoUser);
                }    
			} catch(NullPointerException e){
	    		e.printStackTrace();
	    	} catch(Exception e) {
	    		e.printStackTrace();
	        }
			// Exceptions are printed and swallowed. A failed lookup leaves DemoUser at its
			// previous value, which is null on a first run, and that triggers the toast.
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
		    // Runs on the main thread. A null or empty DemoUser shows the server_NotConnect toast;
		    // for example, a lookup that threw or returned "" ends here.
		    if(DemoUser == null || DemoUser.equals(""))
				Toast.makeText(getBaseContext(), getResources().getString(R.string.server_NotConnect), Toast.LENGTH_SHORT).show();
			else
				LOG.d("TabletActivity", "getting demo user3:"+DemoUser);
		}
	}

	/**
	 * Locks rotation to the orientation reported at creation, so turning the device does not
	 * change it. An undefined orientation leaves the request as it was.
	 */
	private void set_orientation() {
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	final String LOG_TAG = "TabletActivity";
	SharedPreferences sPref;

}
