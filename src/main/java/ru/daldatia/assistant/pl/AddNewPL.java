/*
 * An Android screen for adding a new price level on a security picked from a spinner. onCreate
 * fills parallel arrays from the local "seccode" table, and the spinner shows labels from one of
 * those arrays. Picking an entry copies its code and price into the edit fields and stores its
 * position in preferences, so the same entry is selected on the next visit. The accept menu item
 * checks the price text, records an analytics event and stamps a shared timestamp. It then starts
 * PostDataAsyncTask, which sends the field texts through DB.post_new_pl and closes the screen on
 * success.
 */
package ru.daldatia.assistant.pl;

import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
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

public class AddNewPL extends AppCompatActivity {

    DB db;
    String lang;

    SharedPreferences sPref;
    private static final String site_android = Constants_app.domain + "/android/";
    EditText editSeccode, editPrice, editPause, editComment, editTerm;
    String [] seccode, ids, price, seccode_trans;
    TextView description_pl;
    /**
     * Taken from the first cursor row only, and used solely as the analytics label.
     */
    String seccode_str;

    /**
     * Price of the selected row, the baseline for delta_price; after loading it holds the last
     * cursor row's price until a selection replaces it.
     */
    double cur_price;
    double new_price;
    /**
     * Absolute distance between the entered price and cur_price, computed on accept.
     */
    double delta_price;

    final String LOG_TAG = "myLogs";

    AccountManager mAccountManager;

    boolean loginOK;

    Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The DB must exist before set_orientation, which asks it whether the device is a tablet.
        db = new DB(this);
        lang = db.set_lang();

        set_orientation();

        //Тема от настроек приложения
        switch (Constants_app.theme) {
            case "black":
                setTheme(R.style.AppThemeDrawerBlack); break;
            case "light":
                setTheme(R.style.AppThemeDrawer); break;
            default:
                setTheme(R.style.AppThemeDrawerGrey);
        }


        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_new_pl);

        setTitle(getResources().getString(R.string.menu_add_pl));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            LOG.d(LOG_TAG, "click back");
                onBackPressed();
            }
        });

        // Opened here because getTracker and getAllData below both go through this connection.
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
        editComment = (EditText) findViewById(R.id.editComment);
        editTerm = (EditText) findViewById(R.id.editTerm);

        description_pl = (TextView) findViewById(R.id.description_pl);

        String description = getResources().getString(R.string.description_pl);
        // Html.fromHtml turns the markup in the string resource into styled text.
        description_pl.setText(Html.fromHtml(description));

        ScrollView ScrollDescription = (ScrollView) findViewById(R.id.ScrollDescription);
        // динамически менять фон
        switch (Constants_app.theme) {
            case "black": ScrollDescription.setBackgroundColor(getResources().getColor(R.color.window_background_black)); break;
            case "light": ScrollDescription.setBackgroundColor(getResources().getColor(R.color.window_background)); break;
            default: ScrollDescription.setBackgroundColor(getResources().getColor(R.color.window_background_grey)); break;
        }



        Cursor c_journal = null;

        mAccountManager = AccountManager.get(this);

        c_journal = db.getAllData("seccode");

        if (c_journal.moveToFirst()) {

            // определяем номера столбцов по имени в выборке
            int indexid = c_journal.getColumnIndex("_id");
            int indexseccode_trans = c_journal.getColumnIndex("seccode_trans");
            int indexseccode2 = c_journal.getColumnIndex("seccode");
            int indexsecprice = c_journal.getColumnIndex("price");
            int indexsection = c_journal.getColumnIndex("section");
            int indexfullname = c_journal.getColumnIndex("full_name");
            // The arrays are index-parallel and are filled from the end: i starts at the row count
            // and is decremented before each write. With 3 rows, cursor row 0 lands at index 2 and
            // the last row at index 0, so the spinner lists rows in reverse cursor order.
            seccode = new String[c_journal.getCount()];
            ids = new String[c_journal.getCount()];
            price = new String[c_journal.getCount()];
            seccode_trans = new String[c_journal.getCount()];
            seccode_str = c_journal.getString(c_journal.getColumnIndex("seccode_trans"));
            int i = c_journal.getCount();
            do {
                i--;
                LOG.v(LOG_TAG, c_journal.getString(indexseccode_trans) + " (" + c_journal.getString(indexseccode2) + ")" + c_journal.getString(indexsecprice) + "  " + c_journal.getString(indexfullname));
                // Label shown in the spinner, for example "CODE (12.5)"; rows of the two named
                // sections also get the full contract name appended.
                seccode[i] = c_journal.getString(indexseccode_trans) + " (" + c_journal.getString(indexsecprice) + ")";
                // для ФОРТС и ММВБ  выводим название контракта
                if (c_journal.getString(indexsection).equals("ФОРТС") || c_journal.getString(indexsection).equals("ММВБ")) {
                    seccode[i] = c_journal.getString(indexseccode_trans) + " (" + c_journal.getString(indexsecprice) + ") " + c_journal.getString(indexfullname);
                }
                seccode_trans[i] = c_journal.getString(indexseccode_trans);
                ids[i] = c_journal.getString(indexid);
                price[i] = c_journal.getString(indexsecprice);
                // Overwritten on every row, so after the loop it holds the price of the last
                // cursor row (index 0).
                cur_price = Double.parseDouble(c_journal.getString(indexsecprice));

            } while (c_journal.moveToNext());
        } else {
            // With an empty table only seccode gets a placeholder entry; price and seccode_trans
            // stay null, and onItemSelected ignores that entry.
            seccode = new String[1];
            seccode[0] = getResources().getString(R.string.records_absent);
        }
        // The arrays already hold copies of the strings, so the cursor can be released before the
        // adapter is built.
        c_journal.close();

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, seccode);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // заполнение массива спинера
        Spinner spinner = (Spinner) findViewById(R.id.spinner);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setPrompt("Seccode");

        // The "system" preferences keep the last chosen spinner position as text under
        // "new_seccode".
        sPref = getBaseContext().getSharedPreferences("system", MODE_PRIVATE);


        // если ранее была сохранена позиция из спинера
        String select_seccode = "0";
        // "0" stands for the first entry when nothing has been saved yet.
        if (!sPref.getString("new_seccode", "").isEmpty()) select_seccode = sPref.getString("new_seccode", "");
        // A position saved when the list was longer is not restored; the first entry stays.
        if (Integer.parseInt(select_seccode) < seccode.length) spinner.setSelection(Integer.parseInt(select_seccode));

        // The spinner also reports its initial selection to this listener once it is laid out, so
        // the fields are filled before any touch.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                //нет записей - выбрана заглушка
                if (price == null) return;

                SharedPreferences.Editor ed = sPref.edit();

                editSeccode.setText(seccode_trans[position]);

                editPrice.setText(price[position] );
                // Resets the baseline that delta_price is measured from on accept.
                cur_price = Double.parseDouble(price[position]);
                // Only positions of real rows are stored, because the placeholder case returns
                // above.
                ed.putString("new_seccode", Integer.toString(position)).apply();
                sPref.getString("new_seccode","");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });



    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Clearing first keeps repeated calls from adding the same items twice.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_pl_edit, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_accept:

                String editPriceStr = editPrice.getText().toString();

                // An empty price field counts as 0.0; any other text that is not a number is
                // refused with a toast naming the price field, and nothing is posted.
                try {
                    new_price = Double.parseDouble(editPriceStr.length() == 0 ? "0.0" : editPriceStr);
                } catch (NumberFormatException e) {
                    Toast.makeText(AddNewPL.this, getResources().getString(R.string.label_price), Toast.LENGTH_SHORT).show();
                    return true;
                }

                // Example: entered 95 against a current 100 gives 5, the same as entered 105.
                if (new_price > cur_price) delta_price = new_price - cur_price; else delta_price = cur_price - new_price;

                // The label is always the first row's code, not the code chosen in the spinner.
                if (tracker != null) tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("PL")
                        .setAction("NewPL")
                        .setLabel(seccode_str)
                        .build());

                // The shared timestamp is updated before the post starts, whatever its outcome.
                Constants_app.seccode_fly_update = System.currentTimeMillis();

                // The network call runs off the UI thread, and its result comes back in
                // onPostExecute on the UI thread.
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
        // finish() is called without the default handling; the toolbar arrow, cancel and a
        // successful post all close the screen through here.
        finish();
    }


    public class PostDataAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // loginOK is a field written on the background thread and read in onPostExecute.
                // If post_pl throws, the field keeps its earlier value, which is false unless an
                // earlier post succeeded.
                loginOK = post_pl();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // On success the screen closes; on failure it stays open with the entered values so
            // the user can try again.
            if (loginOK) {
                Toast.makeText(AddNewPL.this, getResources().getString(R.string.target_added), Toast.LENGTH_SHORT).show();

                onBackPressed();
            } else {
                Toast.makeText(AddNewPL.this, getResources().getString(R.string.server_NotConnect), Toast.LENGTH_SHORT).show();
            }

        }
    }


    /**
     * A tablet keeps whichever orientation it has when the screen is created, and a phone is held
     * in portrait.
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


    private Boolean post_pl() {
        // Sends the raw field texts, not the parsed new_price, so an empty price field goes out as
        // empty text rather than 0.0, followed by the fixed values "android", "0" and "0".
        return db.post_new_pl(editSeccode.getText().toString(), editPrice.getText().toString(), editPause.getText().toString(), editComment.getText().toString(), editTerm.getText().toString(), "android", "0", "0");
    }

}
