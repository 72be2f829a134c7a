/*
 * Screen for adding an entry from one seccode record. onCreate loads the record named by the "id"
 * extra, pre-fills the seccode and price fields and keeps the stored price. On accept,
 * onOptionsItemSelected checks the price and posts every form field in the background through
 * PostDataAsyncTask and post_pl. It then counts the addition in the "system" preferences, and
 * either closes the screen or starts the rating flow. showRatingDialog and score_rate chain two
 * dialogs; each of their exits writes the next allowed prompt time, reports the choice through
 * DB.send_message and closes the screen.
 */
package ru.daldatia.assistant.pl;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.daldatia.assistant.DB;
import ru.daldatia.assistant.R;
import ru.daldatia.assistant.globals.Constants_app;
import ru.daldatia.assistant.utils.LOG;

public class NewPLfromSeccode extends AppCompatActivity {
	
    final String LOG_TAG = "New Pl from seccode";
    
	private static final String site_android = Constants_app.domain + "/android/";
    Tracker tracker;
    SharedPreferences sPref;
    AccountManager mAccountManager;
    String lang;
    DB db;
    /**
     * Read from the "id" extra and parsed as a long for the record lookup.
     */
    String item_id;
    /**
     * Written by the background post and read by onPostExecute; it starts false, so a post that
     * throws shows the failure toast.
     */
    boolean loginOK;
    double new_price;
    /**
     * Price loaded from the record; stays 0.0 when the cursor has no row.
     */
    double cur_price;
    /**
     * Absolute difference between the entered and the loaded price.
     */
    double delta_price;
    String seccode;

    TextView description_pl;
    EditText editSeccode;
    EditText editPrice;
    EditText editPause;
    EditText editComment;
    EditText editTerm;
    AlertDialog.Builder ad;
    /**
     * Kept so the rating bar listener can dismiss the dialog that builder.show() returned.
     */
    AlertDialog starsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // DB is built before the theme and orientation steps because set_orientation asks it
        // whether the device is a tablet.
        db = new DB(this);
        lang = db.set_lang();

        switch (Constants_app.theme){
            case "light": this.setTheme(R.style.AppThemeDrawer); break;
            case "black": this.setTheme(R.style.AppThemeDrawerBlack); break;
            default: setTheme(R.style.AppThemeDrawerGrey); break;
        }

        // Theme and requested orientation are applied before super.onCreate so the window is
        // created with them.
        set_orientation();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_pl);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setTitle(getResources().getString(R.string.menu_add_pl));
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
		});

        // The database must be open before getTracker and getRec below use it.
        db.open();
        tracker = db.getTracker();
        if(tracker != null){
            tracker.setScreenName(this.getClass().getSimpleName());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // This preference file holds the addition counter and the second-based dates that gate the
        // rating prompt.
        sPref = getSharedPreferences("system", MODE_PRIVATE);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            item_id = extras.getString("id");
        }

        Cursor c = db.getRec("seccode", Long.valueOf(item_id));

        editSeccode = (EditText) findViewById(R.id.editSeccode);
        editPrice = (EditText) findViewById(R.id.editPrice);
        editPause = (EditText) findViewById(R.id.editPause);
        editComment = (EditText) findViewById(R.id.editComment);
        editTerm = (EditText) findViewById(R.id.editTerm);

        description_pl = (TextView) findViewById(R.id.description_pl);
        String str_desc_pl = getResources().getString(R.string.description_pl);
        description_pl.setText(Html.fromHtml(str_desc_pl));

        ScrollView scrollDescription = (ScrollView) findViewById(R.id.ScrollDescription);
        // Mirrors the theme switch above; any theme other than "light" or "black" gets the grey
        // background.
        switch (Constants_app.theme){
            case "light": scrollDescription.setBackgroundColor(getResources().getColor(R.color.window_background)); break;
            case "black": scrollDescription.setBackgroundColor(getResources().getColor(R.color.window_background_black)); break;
            default: scrollDescription.setBackgroundColor(getResources().getColor(R.color.window_background_grey)); break;
        }

        // ставим позицию курсора на первую запись
        if (c != null) {
            // по полям заполняем обьявленные переменные
            if (c.moveToFirst()) {
                LOG.d(LOG_TAG, "price " + c.getString(c.getColumnIndex("price")));
                editSeccode.setText(c.getString(c.getColumnIndex("seccode_trans")));
                seccode =  c.getString(c.getColumnIndex("seccode_trans"));
                editPrice.setText(c.getString(c.getColumnIndex("price")));
                // The stored price text is parsed once here and becomes the baseline for
                // delta_price.
                cur_price = Double.parseDouble(c.getString(c.getColumnIndex("price")));

            }
            // Closed whether or not a row was found.
            c.close();
        } else LOG.d(LOG_TAG, "Cursor is null");

        mAccountManager = AccountManager.get(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
		// сбрасываем меню, чтобы удалить с него все пункты меню.
        menu.clear();

        // This menu supplies action_cancel and action_accept, handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_pl_edit, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
		case R.id.action_cancel:
			onBackPressed();
			return true;
		
        case R.id.action_accept:
			String newPriceStr = editPrice.getText().toString();
			// An empty price field is read as 0 rather than throwing; any other text that is not a
			// number is refused with a toast, and nothing is posted.
			try {
				new_price = Double.parseDouble(newPriceStr.length() == 0 ? "0" : newPriceStr);
			} catch (NumberFormatException e) {
				Toast.makeText(NewPLfromSeccode.this, getResources().getString(R.string.label_price), Toast.LENGTH_SHORT).show();
				return true;
			}
			// Example: loaded 100.0, entered 95.0 takes the else branch and gives 5.0; entered
			// 120.0 gives 20.0.
			if(new_price>cur_price){
				delta_price=new_price-cur_price;
			} else
				delta_price=cur_price-new_price;
			
			if (tracker != null) { tracker.send(new HitBuilders.EventBuilder()
				.setCategory("PL")
				.setAction("FromSeccode")
				.setLabel(seccode)
				.build()); }
				
			// The post runs off the UI thread and the steps below do not wait for it; its outcome
			// is shown later by onPostExecute.
			new PostDataAsyncTask().execute();
			
			// Stamps the moment of this addition, in milliseconds, in the shared constant.
			Constants_app.seccode_fly_update = System.currentTimeMillis();
			
			SharedPreferences.Editor ed = sPref.edit();
			// The counter is raised before the gate below reads it, so the eleventh addition is
			// the first to pass the "more than 10" test.
			int numPl = sPref.getInt("NumNewPl", 0);
			ed.putInt("NumNewPl", numPl + 1).apply();
			
			LOG.d("VersionApp", "------AppDateUpdate: " +sPref.getInt("AppDateUpdate",0) + " InviteRatingDate: " + 			sPref.getInt("InviteRatingDate",0) + "  VersionName: " +sPref.getString("VersionName","") +"  NumPl: "+ sPref.getInt("NumNewPl",0)+"NumInviteRate :"+ sPref.getInt("NumInviteRate",0));
			
			// Seconds since the epoch, the unit used by every date stored in these preferences.
			int now =  (int) (System.currentTimeMillis() / 1000);
			// All five must hold: the next allowed date is past, more than 10 additions, the last
			// recorded update is over 15 days (1,296,000 s) old, fewer than 3 invitations shown,
			// and the server-style flag "show_invite_rate" equals "1". Otherwise the screen just
			// closes.
			if(sPref.getInt("InviteRatingDate",0) < now && sPref.getInt("NumNewPl",0) >10 && sPref.getInt("AppDateUpdate",0) < now - 86400*15 && sPref.getInt("NumInviteRate",0)<3 && sPref.getString("show_invite_rate","0").equals("1")){
				// Counted before the dialog opens, so after the third showing the "fewer than 3"
				// test stays false.
				ed.putInt("NumInviteRate", sPref.getInt("NumInviteRate",0)+1).apply();
				showRatingDialog();
			}else {
				onBackPressed();
			}
			return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
		super.onBackPressed();
    }

    /**
     * Phones are locked to portrait; tablets are locked to whichever of portrait or landscape they
     * are in now, and any other reported orientation leaves the request unchanged.
     */
    private void set_orientation() {
        // устанавливаем ориентацию в зависимости от типа устройства и текущей ориентации.
        if (!db.isTablet(this)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Sends the raw field texts, so an empty price goes out as an empty string even though
     * new_price treated it as 0. The last three arguments are fixed. Returns what DB.post_new_pl
     * returns.
     */
    private Boolean post_pl() {
        return db.post_new_pl(
                editSeccode.getText().toString(),
                editPrice.getText().toString(),
                editPause.getText().toString(),
                editComment.getText().toString(),
                editTerm.getText().toString(),
                "android",
                "0",
				"0"
        );
    }
	
	/**
	 * Carries no input or result of its own; the outcome travels through the loginOK field.
	 */
	public class PostDataAsyncTask extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(final String... strings) {
            try {
                // If anything throws, loginOK keeps its previous value and the exception is only
                // printed.
                loginOK =   post_pl();
            } catch(NullPointerException npe) {
                npe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread and picks the success or no-connection toast from loginOK.
         */
        protected void onPostExecute(final String result) {
            if (loginOK)
			Toast.makeText(NewPLfromSeccode.this, getResources().getString(R.string.target_added) , Toast.LENGTH_SHORT).show(); 
			else Toast.makeText(NewPLfromSeccode.this, getResources().getString(R.string.server_NotConnect) , Toast.LENGTH_SHORT).show();
			
        }
    }
	
	/**
	 * First dialog of the rating flow: a star bar that, once touched, hands the rating to
	 * score_rate.
	 */
	public void showRatingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Reports the invitation number, already incremented by the caller.
        db.send_message ("показано InviteRate №" + sPref.getInt("NumInviteRate", 0), "911" );

        builder.setIcon(android.R.drawable.btn_star_big_on);
        builder.setTitle(getResources().getString(R.string.do_you_like_app));
        final LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.ratingdialog, null);
        builder.setView(view);

        final RatingBar rb = (RatingBar) view.findViewById(R.id.ratingbar);
        // The first rating closes the star dialog and score_rate opens the one follow-up dialog.
        rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rate, boolean fromUser) {
                LOG.d(LOG_TAG, "rate_star:" + String.valueOf(rate));
                // starsDialog is assigned by builder.show() before the user can touch the bar, so
                // it is set here.
                starsDialog.dismiss();
                score_rate(rate);
            }
        });

        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Defers the next invitation by 86400 × 30 = 2,592,000 seconds.
                sPref.edit().putInt("InviteRatingDate", (int) (System.currentTimeMillis() / 1000) + 86400 * 30).apply();
                db.send_message("не дал оценку, нажал отмену кнопкой, следующий показ через 30 дней", "911");
            onBackPressed();
            }
        });

        starsDialog = builder.show();
    }

    /**
     * Ratings above 3 ask the user to review in the store; 3 or less opens a free-text feedback
     * dialog. Each button or cancel path sets the next dates and closes the screen.
     */
    private void score_rate(final float rate) {
        db.send_message("оценил на: " + rate, "911");
        if (rate > 3) {
            String title = getResources().getString(R.string.thank);
            String message = getResources().getString(R.string.pl_rate_app);
            String buttonYes = getResources().getString(R.string.yes);
            String buttonNo = getResources().getString(R.string.no);

            ad = new AlertDialog.Builder(this);
            ad.setTitle(title);    //Заголовок
            ad.setMessage(message);

			ad.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Accepting defers the next invitation by 180 days, 15,552,000 seconds.
					sPref.edit().putInt("InviteRatingDate", (int) (System.currentTimeMillis() / 1000) + 86400 * 180).apply();
					db.send_message("согласился оставить отзыв, следующий показ через 6 месяцев", "911");
					goToPlayStore();
					onBackPressed();
				}
			});
			
			ad.setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor ed = sPref.edit();
						// Moving AppDateUpdate 1000 days ahead keeps the "older than 15 days" gate
						// closed for about 1015 days unless the key is rewritten.
						ed.putInt("AppDateUpdate", (int) (System.currentTimeMillis() / 1000) + 86400 * 1000).apply();
						ed.putInt("InviteRatingDate", (int) (System.currentTimeMillis() / 1000) + 86400 * 30).apply();
					db.send_message("отказался оценивать в Play Market, следующий показ через 30 дней и только после обновления ", "911");
					onBackPressed();
				}
			});
			
            ad.setCancelable(true);
            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                SharedPreferences.Editor ed = sPref.edit();
                // Same dates as the No button: update date 1000 days ahead, next invitation in 30
                // days.
                ed.putInt("AppDateUpdate", (int) (System.currentTimeMillis() / 1000) + 86400 * 1000).apply();
                ed.putInt("InviteRatingDate", (int) (System.currentTimeMillis() / 1000) + 86400 * 30).apply();

                db.send_message("отказался оценить в Play Market, нажал отмену кнопкой, следующий показ через 30 дней и только после обновления ", "911");
                onBackPressed();
            }
            });
            ad.show();

        } else {
            // Input box whose text is sent as the feedback message.
            final EditText feedbackEditText = new EditText(this);
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.we_sorry))
                    .setMessage(getResources().getString(R.string.write_problem))
                    .setView(feedbackEditText)
                    .setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String message = String.valueOf(feedbackEditText.getText());
                            db.send_message(message, "911");
                            LOG.d(LOG_TAG, "message:" + message);
							SharedPreferences.Editor ed = sPref.edit();
							// Sending feedback also pushes the update date 1000 days ahead and the
							// next invitation 45 days (3,888,000 s) out.
							ed.putInt("AppDateUpdate", (int) (System.currentTimeMillis() / 1000) + 86400 * 1000).apply();
							ed.putInt("InviteRatingDate", (int) (System.currentTimeMillis() / 1000) + 86400 * 45).apply();
                            db.send_message("отправил свой негатив, следующий показ через 45 дней и только после обновления версии", "911");
                            onBackPressed();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Declining feedback only defers the next invitation by 45 days;
                            // AppDateUpdate is left as it is.
                            sPref.edit().putInt("InviteRatingDate", (int) (System.currentTimeMillis() / 1000) + 86400 * 45).apply();
                            db.send_message("отказался писать негатив, следующий показ через 45 дней", "911");
                            onBackPressed();
                        }
                    })
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
							sPref.edit().putInt("InviteRatingDate", (int) (System.currentTimeMillis() / 1000) + 86400 * 45).apply();
                            db.send_message("нажал отмену писать негатив кнопкой, следующий показ через 45", "911");
                            onBackPressed();
                        }
                    })
                    .create().show();
        }
    }

    /**
     * Tries three targets in turn. If the store app is installed, its URL handler activity is
     * targeted with a market: link. If not, a generic view intent carries the market: link. If no
     * activity accepts either, the same details page opens as a web URL.
     */
    public void goToPlayStore() {
        final String appPackageName = getBaseContext().getPackageName(); // getPackageName() from Context or Activity object
        try {
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage("com.android.vending");
            if (intent != null) {
                final String handlerActivity = "com.google.android.finsky.activities.LaunchUrlHandlerActivity";
                intent.setComponent(new ComponentName("com.android.vending", handlerActivity));
                intent.setData(Uri.parse("market://details?id=" + appPackageName));

            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            }
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

}
