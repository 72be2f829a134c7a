/*
 * Edits a row of the trade table. onCreate reads the row id from the "system" preferences, fills
 * the form from the local record and shows an HTML description. Accept checks that the price
 * parses and sends an analytics event. It then starts a background post of the form's text and
 * closes the screen straight away. The post carries on after the screen closes and reports its
 * result through the shared loginOK flag as a toast.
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
import android.widget.EditText;
import android.widget.ScrollView;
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

//класс с рекомендациями/позициями портфеля

public class EditPortfolio extends AppCompatActivity {

    /**
     * editPause is filled from the record's quantity column, not a pause value.
     */
    EditText  editSeccode, editPrice, editPause, editTerm, editComment;
    TextView description_pl;

    /**
     * Written by the post task on a background thread and read in its onPostExecute; starts false.
     */
    boolean loginOK;
    SharedPreferences sPref;
    String lang;
    double cur_price, delta_price, new_price;

    private static final String site_android = Constants_app.domain + "/android/";
    final String LOG_TAG = "myLogs";
    /**
     * Opened in onCreate and closed in onDestroy.
     */
    DB db;

    AccountManager mAccountManager;
    Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        db = new DB(this);
        lang = db.set_lang();

        // Set ahead of super.onCreate so the layout is inflated with this theme; unknown names use
        // grey.
        switch (Constants_app.theme) {
            case "light":
                setTheme(R.style.AppThemeDrawer);
                break;
            case "black":
                setTheme(R.style.AppThemeDrawerBlack);
                break;
            case "grey":
                setTheme(R.style.AppThemeDrawerGrey);
                break;
            default:
                setTheme(R.style.AppThemeDrawerGrey);
                break;
        }

        // Requested before the layout is built.
        set_orientation();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_pl);

        this.setTitle(getResources().getString(R.string.menu_edit_trade));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        db.open();

        mTracker = db.getTracker();
        if (mTracker != null) {
            mTracker.setScreenName(this.getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        //прочитать item_id - id редактируемой записи
        sPref = getSharedPreferences("system", MODE_PRIVATE);
        // Used only for the lookup below; it must parse as a long.
        String item_id = sPref.getString("item_id", "");

        LOG.d("myLogs", "!!item_id: " + item_id);

        //заполнить текстовые поля
        Cursor rec = db.getRec("trade", Long.valueOf(item_id));

        //прописать значения полей
        editSeccode = (EditText) findViewById(R.id.editSeccode);
        editPrice = (EditText) findViewById(R.id.editPrice);
        editPause = (EditText) findViewById(R.id.editPause);
        editComment = (EditText) findViewById(R.id.editComment);
        editTerm = (EditText) findViewById(R.id.editTerm);

        description_pl = (TextView) findViewById(R.id.description_pl);
        String txt = getResources().getString(R.string.description_pl);
        // The string resource holds HTML markup, which Html.fromHtml renders as styled text.
        description_pl.setText(Html.fromHtml(txt));

        ScrollView ScrollDescription = (ScrollView) findViewById(R.id.ScrollDescription);
        // Background colour follows the theme, with grey for any name without its own case.
        switch (Constants_app.theme) {
            case "light":
                ScrollDescription.setBackgroundColor(getResources().getColor(R.color.window_background));
                break;
            case "black":
                ScrollDescription.setBackgroundColor(getResources().getColor(R.color.window_background_black));
                break;
            case "dark":
                ScrollDescription.setBackgroundColor(getResources().getColor(R.color.window_background_grey));
                break;
            default:
                ScrollDescription.setBackgroundColor(getResources().getColor(R.color.window_background_grey));
                break;
        }

        if (rec != null) {
            if (rec.moveToFirst()) {
                LOG.d("myLogs", "price " + rec.getString(rec.getColumnIndex("price")));

                editSeccode.setText(rec.getString(rec.getColumnIndex("seccode")));
                editPrice.setText(rec.getString(rec.getColumnIndex("price")));
                // The quantity column is shown in the pause field and sent back from it by
                // post_pl.
                editPause.setText(rec.getString(rec.getColumnIndex("quantity")));
                editComment.setText(rec.getString(rec.getColumnIndex("comment")));
            }
            rec.close();
        } else {
            LOG.d("myLogs", "Cursor is null");
        }
        mAccountManager = AccountManager.get(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.clear();
        getMenuInflater().inflate(R.menu.menu_pl_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_accept) //кнопка ПРИНЯТЬ
        {

            String price = "0";

            if (editPrice.getText().toString().length() == 0)
                price = "0.0"; //установить при пустом значении цену 0.0
            else
                price = editPrice.getText().toString();

            // An empty price is treated as 0.0; any other text that is not a number is refused
            // with a toast, and nothing is posted.
            try {
                new_price = Double.parseDouble(price);
            } catch (NumberFormatException e) {
                Toast.makeText(EditPortfolio.this, getResources().getString(R.string.label_price), Toast.LENGTH_SHORT).show();
                return true;
            }

            //рассчитать разность между старой и новой ценой
            if (new_price > cur_price)
                delta_price = new_price - cur_price;
            else
                delta_price = cur_price - new_price;

            // Analytics event for an edit, sent only when a tracker exists.
            if (mTracker != null)
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Portfolio").setAction("Edit").build());

            // The screen closes right after starting the post, so the user sees the result only as
            // a toast.
            new PostDataAsyncTask().execute(); //запустить асинхронный поток - послать запрос на сервер
            onBackPressed();

            return true;
        }

        if (id == R.id.action_cancel) //кнопка ОТМЕНИТЬ
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //кнопка возврата - вернуться в предыдущее меню
    @Override
    public void onBackPressed() {
        // Uses the default handling, which finishes this screen.
        super.onBackPressed();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The post task does not use the DB, so it is closed with the screen.
        db.close();
    }

    //отправка запроса на сервер
    public class PostDataAsyncTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The catches do not reset loginOK, so a call that throws, or a null result that
                // fails to unbox, leaves the flag as it was.
                loginOK = post_pl(); //отправка позиции на сервер в портфель
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // Shown from the task even when the screen has already closed.
            if (loginOK)
                Toast.makeText(EditPortfolio.this, getResources().getString(R.string.target_added), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(EditPortfolio.this, getResources().getString(R.string.server_NotConnect), Toast.LENGTH_SHORT).show();

        }
    }



    //установить ориентацию
    private void set_orientation() {

        // Phones stay portrait; tablets keep the orientation they have when the screen opens.
        if (!db.isTablet(this)) //телефоны
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        } else // планшеты
        {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        }
    }

    //отправка позиции на сервер
    private Boolean post_pl() {

        // Sends the fields as typed plus the fixed values "android", "0" and "0". The price is the
        // raw text rather than new_price, and the pause field carries the quantity.
        return db.post_new_pl(
                editSeccode.getText().toString(),//seccode
                editPrice.getText().toString(), //price
                editPause.getText().toString(), //pause
                editComment.getText().toString(), //comment
                editTerm.getText().toString(), //term
                "android",
                "0",
                "0");
    }
}
