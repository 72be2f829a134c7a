/*
 * A variant of the new-price-level screen that posts through DB.post_new_pl_lib and shows only the
 * code, price and comment fields. onCreate loads the "seccode" table into parallel arrays backing
 * a spinner, and it hides the pause and term fields. Selecting an entry fills the code and price
 * fields. The accept menu item checks the price and runs PostDataAsyncTask, which closes the
 * screen on success. Unlike the preference-backed screen, the spinner always starts at a fixed
 * position, and no analytics event or shared timestamp is recorded on accept.
 */
package ru.daldatia.assistant.pl;

import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.daldatia.assistant.DB;
import ru.daldatia.assistant.R;
import ru.daldatia.assistant.globals.Constants_app;
import ru.daldatia.assistant.utils.LOG;

public class AddNewPL_lib extends AppCompatActivity {

    DB db;

    String lang;

    private static final String site_android = Constants_app.domain + "/android/";
    EditText editSeccode, editPrice, editPause, editComment, editTerm;
    TextView textPause, textTerm;
    String [] seccode, ids, price, seccode_trans;

    /**
     * Price of the selected row; after loading it holds the last cursor row's price until a
     * selection replaces it.
     */
    double cur_price;
    double new_price;
    /**
     * Absolute distance between the entered and current prices, set on accept.
     */
    double delta_price;

    SharedPreferences sPref;
    final String LOG_TAG = "myLogs";

    AccountManager mAccountManager;

    boolean loginOK;

    Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created first because set_orientation queries it.
        db = new DB(this);
        lang = db.set_lang();

        //Тема от настроек приложения
        switch (Constants_app.theme) {
            case "black":
                setTheme(R.style.AppThemeDrawerBlack); break;
            case "light":
                setTheme(R.style.AppThemeDrawer); break;
            default:
                setTheme(R.style.AppThemeDrawerGrey);
        }

        // Runs after the theme is chosen but before super.onCreate, so the requested orientation
        // applies from creation.
        set_orientation();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_new_pl);

        // Shares the add_new_pl layout and only changes the title and the visible fields.
        setTitle(getResources().getString(R.string.menu_add_pl_lib));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Must be opened before getTracker and getAllData below.
        db.open();

        // Obtain the shared Tracker instance.
        tracker = db.getTracker();
        if (tracker != null) {
            tracker.setScreenName(this.getClass().getSimpleName());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        editSeccode = (EditText) findViewById(R.id.editSeccode);
        editPrice = (EditText) findViewById(R.id.editPrice);
        editPause = (EditText) findViewById(R.id.editPause);
        textPause = (TextView) findViewById(R.id.textPause);
        editComment = (EditText) findViewById(R.id.editComment);
        editTerm = (EditText) findViewById(R.id.editTerm);
        textTerm = (TextView) findViewById(R.id.textTerm);


        Cursor c_journal = null;


        mAccountManager = AccountManager.get(this);

        // INVISIBLE still reserves layout space, so the text size is also set to 0 to shrink these
        // views. Their text is still read and posted by post_pl_lib.
        editPause.setVisibility(View.INVISIBLE);
        textPause.setVisibility(View.INVISIBLE);
        textPause.setTextSize(0);
        editPause.setTextSize(0);
        editTerm.setVisibility(View.INVISIBLE);
        textTerm.setVisibility(View.INVISIBLE);
        textTerm.setTextSize(0);
        editTerm.setTextSize(0);


        ScrollView ScrollDescription = (ScrollView) findViewById(R.id.ScrollDescription);
        // динамически менять фон
        switch (Constants_app.theme) {
            case "black": ScrollDescription.setBackgroundColor(getResources().getColor(R.color.window_background_black)); break;
            case "light": ScrollDescription.setBackgroundColor(getResources().getColor(R.color.window_background)); break;
            default: ScrollDescription.setBackgroundColor(getResources().getColor(R.color.window_background_grey)); break;
        }



        c_journal = db.getAllData("seccode");

        // An empty table falls through to the placeholder branch with a single entry.
        if (c_journal.moveToFirst()) {

            // определяем номера столбцов по имени в выборке
            int indexid = c_journal.getColumnIndex("_id");
            int indexseccode_trans = c_journal.getColumnIndex("seccode_trans");
            int indexseccode2 = c_journal.getColumnIndex("seccode");
            int indexsection = c_journal.getColumnIndex("section");
            int indexsecprice = c_journal.getColumnIndex("price");
            int indexfullname = c_journal.getColumnIndex("full_name");
            seccode = new String[c_journal.getCount()];
            ids = new String[c_journal.getCount()];
            price = new String[c_journal.getCount()];
            seccode_trans = new String[c_journal.getCount()];
            // Filled from the end: with 4 rows, cursor row 0 goes to index 3 and the last row to
            // index 0, reversing cursor order in the spinner.
            int i = c_journal.getCount();
            do {
                i--;
                LOG.v(LOG_TAG, c_journal.getString(indexseccode_trans) + " (" + c_journal.getString(indexseccode2) + ")" + c_journal.getString(indexsecprice) + "  " + c_journal.getString(indexfullname));
                // Rows of the two named sections also show the contract's full name after the
                // price.
                seccode[i] = c_journal.getString(indexseccode_trans) + " (" + c_journal.getString(indexsecprice) + ")";
                // для ФОРТС и ММВБ  выводим название контракта
                if (c_journal.getString(indexsection).equals("ФОРТС") || c_journal.getString(indexsection).equals("ММВБ")) {
                    seccode[i] = c_journal.getString(indexseccode_trans) + " (" + c_journal.getString(indexsecprice) + ") " + c_journal.getString(indexfullname);
                }
                seccode_trans[i] = c_journal.getString(indexseccode_trans);
                ids[i] = c_journal.getString(indexid);
                price[i] = c_journal.getString(indexsecprice);
                // Reassigned per row, so it ends as the price of the last cursor row.
                cur_price = Double.parseDouble(c_journal.getString(indexsecprice));

            } while (c_journal.moveToNext());
        } else {
            // With no records, price and seccode_trans stay null, and the selection listener
            // ignores the placeholder entry.
            seccode = new String[1];
            seccode[0] = getResources().getString(R.string.records_absent);
        }
        // The strings are already copied into the arrays, so the cursor is closed before the
        // adapter uses them.
        c_journal.close();

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, seccode);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // заполнение массива спинера
        Spinner spinner = (Spinner) findViewById(R.id.spinner);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setPrompt("Seccode");
        // The fixed position 2, or the last row when there are fewer than three.
        spinner.setSelection(Math.min(2, seccode.length - 1));

        // Selections here are not saved anywhere; the next visit starts again from the fixed
        // position.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                //нет записей - выбрана заглушка
                if (price == null) return;

                editSeccode.setText(seccode_trans[position]);

                editPrice.setText(price[position] );
                // Sets the baseline that delta_price is measured from.
                cur_price = Double.parseDouble(price[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });


    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.clear();
        // Clearing first avoids duplicate items if the menu is built again.
        getMenuInflater().inflate(R.menu.menu_pl_edit, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_accept:

                String editPriceStr = editPrice.getText().toString();

                // An empty field counts as 0.0; non-numeric text is refused with a toast.
                try {
                    new_price = Double.parseDouble(editPriceStr.length() == 0 ? "0.0" : editPriceStr);
                } catch (NumberFormatException e) {
                    Toast.makeText(AddNewPL_lib.this, getResources().getString(R.string.label_price), Toast.LENGTH_SHORT).show();
                    return true;
                }

                // Example: entered 120 against a current 100 gives 20.
                if (new_price > cur_price) delta_price = new_price - cur_price; else delta_price = cur_price - new_price;

                // The post runs off the UI thread, and its outcome is handled in onPostExecute.
                new PostDataAsyncTask().execute();

                return true;
            case R.id.action_cancel:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onBackPressed() {
        // finish() without the default back handling; cancel, the toolbar arrow and a successful
        // post all end here.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The post task does not use the DB, so it is closed with the screen.
        db.close();
    }


    public class PostDataAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Written on the worker thread and read in onPostExecute. If the call throws,
                // loginOK keeps its previous value, so a first failed attempt shows the
                // no-connection toast.
                loginOK = post_pl_lib();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Success closes the screen; failure leaves it open with the entered values for
            // another try.
            if (loginOK) {
                Toast.makeText(AddNewPL_lib.this, getResources().getString(R.string.target_added), Toast.LENGTH_SHORT).show();

                onBackPressed();
            } else {
                Toast.makeText(AddNewPL_lib.this, getResources().getString(R.string.server_NotConnect), Toast.LENGTH_SHORT).show();
            }

        }
    }


    /**
     * A tablet keeps its orientation at creation, and a phone is fixed to portrait.
     */
    private void set_orientation() {
        if (db.isTablet(this)) {
            // Товарищи, это планшет!
            if (getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    private Boolean post_pl_lib() {
        // Posts the raw texts, so an empty price is sent as empty text, not as the 0.0 used for
        // delta_price. The pause and term texts are included even though those fields are hidden,
        // followed by "android" and "0".
        return db.post_new_pl_lib(editSeccode.getText().toString(), editPrice.getText().toString(), editPause.getText().toString(), editComment.getText().toString(), editTerm.getText().toString(), "android", "0");
    }

}
