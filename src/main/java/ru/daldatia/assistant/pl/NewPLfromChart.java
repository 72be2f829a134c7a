/*
 * Screen that creates a new entry for an instrument opened from a chart and then may invite the
 * user to rate the app. onCreate reads the symbol, id and price extras, looks up the record by id
 * through DB and pre-fills the code and price fields. Accepting the form parses the price, sends
 * an analytics event and posts the form on PostDataAsyncTask; the task shows a toast with the
 * result. It then either closes the screen or, once several SharedPreferences counters and dates
 * allow it, opens a star-rating dialog. The rating leads to a store-review offer or a feedback
 * box, and each answer stores when the invitation may appear again.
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

public class NewPLfromChart extends AppCompatActivity {
    private static final String site_android = Constants_app.domain + "/android/";
    final String LOG_TAG = "myLogs";
    /**
     * symbol, item_id and price come from the intent extras; seccode and cur_price come from the
     * DB record found by item_id.
     */
    String symbol, lang, seccode, price, item_id;
    /**
     * Set on the background thread by post_pl and read on the UI thread in onPostExecute to choose
     * the toast; it stays false if the post throws before assigning it.
     */
    boolean loginOK;
    double new_price, cur_price, delta_price;
    EditText editSeccode, editPrice, editPause, editComment, editTerm;
    TextView description_pl;
    SharedPreferences sPref;
    AlertDialog.Builder ad;
    AlertDialog starsDialog;
    AccountManager mAccountManager;
    DB db;
    Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // DB is opened before the theme and orientation are set because set_lang and isTablet read
        // from it.
        db = new DB(this); //Подключение БД
        lang = db.set_lang();
        // setTheme must run before super.onCreate and setContentView, or the views are inflated
        // with the manifest theme; an unknown theme value falls back to the grey style.
        switch (Constants_app.theme) {
            case "dark":
                this.setTheme(R.style.AppThemeDrawerGrey);
                break;
            case "black":
                this.setTheme(R.style.AppThemeDrawerBlack);
                break;
            case "light":
                this.setTheme(R.style.AppThemeDrawer);
                break;
            default:
                this.setTheme(R.style.AppThemeDrawerGrey);
        }
        set_orientation();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_pl);
        setTitle(getResources().getString(R.string.menu_add_pl));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

////////////////кнопка назад
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        //Start Analitycs
        db.open();
        tracker = db.getTracker();
        if (tracker != null) {
            tracker.setScreenName(getClass().getSimpleName());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        sPref = getSharedPreferences("system", MODE_PRIVATE);
//////// получение экстра
        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            symbol = arguments.getString("symbol");
            item_id = arguments.getString("id");
            price = arguments.getString("price");
            // Comma decimals are turned into dots so the value matches the format parseDouble
            // accepts on accept; for example "1,25" becomes "1.25".
            price = price.replaceAll(",", ".");
        }
        ////получаем регсеккод
        Cursor cr = db.getRec("seccode", Long.valueOf(item_id));
        /////////////
        editSeccode = (EditText) findViewById(R.id.editSeccode);
        editPrice = (EditText) findViewById(R.id.editPrice);
        editPause = (EditText) findViewById(R.id.editPause);
        editComment = (EditText) findViewById(R.id.editComment);
        editTerm = (EditText) findViewById(R.id.editTerm);
        description_pl = (TextView) findViewById(R.id.description_pl);
        String about_str = getResources().getString(R.string.description_pl);
        description_pl.setText(Html.fromHtml(about_str));
        ScrollView scrollView = (ScrollView) findViewById(R.id.ScrollDescription);
        // The description panel gets the window background that matches the theme chosen above,
        // again defaulting to grey.
        switch (Constants_app.theme) {
            case "dark":
                scrollView.setBackgroundColor(getResources().getColor(R.color.window_background_grey));
                break;
            case "black":
                scrollView.setBackgroundColor(getResources().getColor(R.color.window_background_black));
                break;
            case "light":
                scrollView.setBackgroundColor(getResources().getColor(R.color.window_background));
                break;
            default:
                scrollView.setBackgroundColor(getResources().getColor(R.color.window_background_grey));
                break;
        }
///////////// установка полей по умолчанию
        if (cr != null) {
            // Only the first row is used. The code field gets seccode_trans, the price field gets
            // the price from the extras, and cur_price gets the record's own price.
            if (cr.moveToFirst()) {
                LOG.d(LOG_TAG, "price " + cr.getString(cr.getColumnIndex("price")));
                seccode = cr.getString(cr.getColumnIndex("seccode_trans"));
                editSeccode.setText(cr.getString(cr.getColumnIndex("seccode_trans")));
                editPrice.setText(price);
                cur_price = Double.parseDouble(cr.getString(cr.getColumnIndex("price")));
            }
            cr.close();
        } else LOG.d(LOG_TAG, "Cursor is null");

        mAccountManager = AccountManager.get(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps items from being added twice if the menu is created again.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_pl_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Обработка нажатий на кнопки из меню

        switch (item.getItemId()) {
            case R.id.action_accept:
                LOG.d(LOG_TAG, "action_accept");
                String new_price_str = editPrice.getText().toString();
                // An empty field is read as 0.0 so parseDouble gets a number; other non-numeric
                // text is refused with a toast, and nothing is posted.
                new_price_str = new_price_str.length() == 0 ? "0.0" : new_price_str;
                try {
                    new_price = Double.parseDouble(new_price_str);
                } catch (NumberFormatException e) {
                    Toast.makeText(NewPLfromChart.this, getResources().getString(R.string.label_price), Toast.LENGTH_SHORT).show();
                    return true;
                }
                // delta_price is the absolute distance between the typed price and the record
                // price; for example, new 105.5 and current 100 gives 5.5 in either order.
                if (new_price > cur_price) delta_price = new_price - cur_price;
                else delta_price = cur_price - new_price;
                //// добавим в аналитикс
                if (tracker != null) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("PL")
                            .setAction("FromChart")
                            .setLabel(seccode)
                            .build());
                }
                ////////////
                // ставим символ на ЭА
                new PostDataAsyncTask().execute();
                ///////
                SharedPreferences.Editor editor = sPref.edit();
                // apply() updates the in-memory preferences at once, so the reads below already
                // see the new count.
                int NumNewPl = sPref.getInt("NumNewPl", 0) + 1;
                editor.putInt("NumNewPl", NumNewPl).apply();
                LOG.d("VersionApp", "------AppDateUpdate: " + sPref.getInt("AppDateUpdate", 0) + " InviteRatingDate: " + sPref.getInt("InviteRatingDate", 0) +
                        "  VersionName: " + sPref.getString("VersionName", "") + "  NumPl: " + sPref.getInt("NumNewPl", 0) + "NumInviteRate :" + sPref.getInt("NumInviteRate", 0));
                int currentTime = (int) (System.currentTimeMillis() / 1000);
                // The screen closes without an invitation if any one of these holds: a future
                // InviteRatingDate, ten or fewer entries created, an AppDateUpdate no older than
                // 1296000 seconds (15 days), three invitations already shown, or show_invite_rate
                // not "1". For example, the 11th entry with every other check passing opens the
                // dialog.
                if ((sPref.getInt("InviteRatingDate", 0) >= currentTime) || (sPref.getInt("NumNewPl", 0) <= 10) || (sPref.getInt("AppDateUpdate", 0) >= (currentTime - 1296000)) || (sPref.getInt("NumInviteRate", 0) >= 3)
                        || (!sPref.getString("show_invite_rate", "0").equals("1")))
                    onBackPressed();    //закрываем активити
                else {
                    // The invitation count goes up before the dialog opens, so the message sent in
                    // showRatingDialog reports the new number.
                    editor.putInt("NumInviteRate", sPref.getInt("NumInviteRate", 0) + 1).apply();
                    showRatingDialog();
                }
                return true;
            case R.id.action_cancel:
                onBackPressed();    //закрываем активити
                return true;
            default: // Не распознали id нажатого пункта меню – даем системе
                // обработать нажатие самостоятельно
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        return;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Neither the post task nor send_message uses the DB, so it is closed with the screen.
        db.close();
    }

    /**
     * Phones are locked to portrait. Tablets are locked to whatever orientation they had when the
     * screen was created, and nothing is requested if that orientation is neither portrait nor
     * landscape.
     */
    private void set_orientation() {
        if (!db.isTablet(this))    //если телефон
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else {        //для планшета
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Posts the five fields exactly as typed, not the parsed new_price. An empty price field is
     * therefore sent as an empty string, even though the accept handler read it as 0.0. The call
     * blocks, so it is made only from PostDataAsyncTask; it returns whatever db.post_new_pl
     * reports.
     */
    private Boolean post_pl() {
        return db.post_new_pl(editSeccode.getText().toString(), editPrice.getText().toString(), editPause.getText().toString(), editComment.getText().toString(),
                editTerm.getText().toString(), "android", "0", "0");
    }

    /**
     * Builds the star dialog from the ratingdialog layout and keeps the shown dialog in
     * starsDialog so the rating listener can dismiss it. Cancelling with back or a tap outside
     * sets the next invitation 30 days ahead and closes the screen.
     */
    public void showRatingDialog() {
        AlertDialog.Builder ratingDialog = new AlertDialog.Builder(this);
        db.send_message("показано InviteRate №" + sPref.getInt("NumInviteRate", 0), "911");
        ratingDialog.setIcon(android.R.drawable.btn_star_big_on);
        ratingDialog.setTitle(getResources().getString(R.string.do_you_like_app));
        View rateDialog = getLayoutInflater().inflate(R.layout.ratingdialog, null);
        ratingDialog.setView(rateDialog);
        RatingBar ratingbar = (RatingBar) rateDialog.findViewById(R.id.ratingbar);
        ratingbar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating,
                                        boolean fromUser) {
                LOG.d("myLogs", "rate_star:" + String.valueOf(rating));
                // The first rating closes the star dialog, so only one follow-up dialog opens.
                starsDialog.dismiss();
                score_rate(rating);
            }
        });
        ratingDialog.setCancelable(true);
        ratingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SharedPreferences.Editor editor = sPref.edit();
                int currentTime = (int) (System.currentTimeMillis() / 1000);
                editor.putInt("InviteRatingDate", currentTime + 86400 * 30).apply();
                db.send_message("не дал оценку, нажал отмену кнопкой, следующий показ через 30 дней", "911");
                onBackPressed();    //закрываем активити
            }
        });
        // show() returns the dialog, which is assigned here before any rating can arrive, so
        // starsDialog is set when onRatingChanged runs.
        starsDialog = ratingDialog.show();
    }

    /**
     * Sends the rating, then branches at 3: 4 stars goes to the store-review offer and exactly 3
     * goes to the feedback box. Every answer writes InviteRatingDate as now plus N days in seconds
     * and then closes the screen.
     */
    private void score_rate(float rating) {
        db.send_message("оценил на: " + rating, "911");
        // Yes postpones the next invitation 180 days and opens the store page. No and cancel
        // postpone it 30 days and also push AppDateUpdate 1000 days ahead.
        if (rating > 3) {//если звезд больше трех покажем поздравление и на плей маркет
            String title = getResources().getString(R.string.thank);
            String message = getResources().getString(R.string.pl_rate_app);
            String buttonYes = getResources().getString(R.string.yes);
            String buttonNo = getResources().getString(R.string.no);
            ad = new AlertDialog.Builder(this);
            ad.setTitle(title);
            ad.setMessage(message);
            ad.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = sPref.edit();
                    int currentTime = (int) (System.currentTimeMillis() / 1000);
                    editor.putInt("InviteRatingDate", currentTime + 86400 * 180).apply();
                    db.send_message("согласился оставить отзыв, следующий показ через 6 месяцев", "911");
                    goToPlayStore();
                    onBackPressed();
                }
            });
            ad.setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = sPref.edit();
                    int currentTime = (int) (System.currentTimeMillis() / 1000);
                    // With AppDateUpdate in the future, the 15-day check on accept keeps blocking
                    // the invitation until that key is written again.
                    editor.putInt("AppDateUpdate", currentTime + 86400 * 1000).apply();
                    editor.putInt("InviteRatingDate", currentTime + 86400 * 30).apply();
                    db.send_message("отказался оценивать в Play Market, следующий показ через 30 дней и только после обновления ", "911");
                    onBackPressed();
                }
            });
            ad.setCancelable(true);
            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    SharedPreferences.Editor editor = sPref.edit();
                    int currentTime = (int) (System.currentTimeMillis() / 1000);
                    editor.putInt("AppDateUpdate", currentTime + 86400 * 1000).apply();
                    editor.putInt("InviteRatingDate", currentTime + 86400 * 30).apply();
                    db.send_message("отказался оценить в Play Market, нажал отмену кнопкой, следующий показ через 30 дней и только после обновления ", "911");
                    onBackPressed();
                }
            });
            ad.show();
        } else { // если звезд меньше четырех предложим написать отзыв и отправить его
            // The feedback box is a bare EditText. Its text is sent as typed, even when empty.
            final EditText feedbackEditText = new EditText(this);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.we_sorry))
                    .setMessage(getResources().getString(R.string.write_problem))
                    .setView(feedbackEditText)
                    .setPositiveButton(getResources().getString(R.string.send),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String message = String.valueOf(feedbackEditText.getText());
                                    db.send_message(message, "911");
                                    LOG.d("myLogs", "message:" + message);
                                    SharedPreferences.Editor editor = sPref.edit();
                                    int currentTime = (int) (System.currentTimeMillis() / 1000);
                                    // Sending feedback postpones the invitation 45 days and blocks
                                    // it by AppDateUpdate as well. The negative button and cancel
                                    // below only set the 45-day date.
                                    editor.putInt("AppDateUpdate", currentTime + 86400 * 1000).apply();
                                    editor.putInt("InviteRatingDate", currentTime + 86400 * 45).apply();
                                    db.send_message("отправил свой негатив, следующий показ через 45 дней и только после обновления версии", "911");
                                    onBackPressed();
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences.Editor editor = sPref.edit();
                                    int currentTime = (int) (System.currentTimeMillis() / 1000);
                                    editor.putInt("InviteRatingDate", currentTime + 86400 * 45).apply();
                                    db.send_message("отказался писать негатив, следующий показ через 45 дней", "911");
                                    onBackPressed();
                                }
                            })
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            SharedPreferences.Editor editor = sPref.edit();
                            int currentTime = (int) (System.currentTimeMillis() / 1000);
                            editor.putInt("InviteRatingDate", currentTime + 86400 * 45).apply();
                            db.send_message("нажал отмену писать негатив кнопкой, следующий показ через 45", "911");
                            onBackPressed();
                        }
                    })
                    .create();
            dialog.show();
        }
    }

    public void goToPlayStore() {
        String packageName = getBaseContext().getPackageName();
        try {
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage("com.android.vending");
            if (intent != null) {
                // Если существует, то переходим на страничку приложения
                ComponentName androidComponent = new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity");
                intent.setComponent(androidComponent);
                // The package name is taken from this app, so the page opened is the app's own
                // listing.
                intent.setData(Uri.parse("market://details?id=" + packageName));
            } else {
                // Если нет, то открываем ссылку market:// любым подходящим приложением
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            }
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Inner class so it can call post_pl and write loginOK on the activity; the String parameters
     * and the result are unused, and doInBackground always returns null.
     */
    public class PostDataAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Both catch blocks only print the trace, so a failed post leaves loginOK
                // unchanged and produces the server_NotConnect toast.
                loginOK = post_pl();

            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread. It picks the success or failure toast from the loginOK value
            // stored by doInBackground.
            if (loginOK)
                Toast.makeText(NewPLfromChart.this, getResources().getString(R.string.target_added),
                        Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(NewPLfromChart.this, getResources().getString(R.string.server_NotConnect),
                        Toast.LENGTH_SHORT).show();
        }
    }
}
