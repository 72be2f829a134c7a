package ru.daldatia.assistant.pl;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;

import ru.daldatia.assistant.DB;
import ru.daldatia.assistant.R;
import ru.daldatia.assistant.globals.Constants_app;

/**
 * New portfolio trade for the instrument in extra "id": operation, price, quantity, comment and
 * date, posted to post_trade.php.
 */
public class AddNewTrade extends AppCompatActivity {

    EditText editSeccode, editPrice, editQuantity, editComment;
    RadioButton radioSell;
    DatePicker datePicker;
    Calendar date = Calendar.getInstance();
    boolean loginOK;
    DB db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        db = new DB(this);
        db.set_lang();

        switch (Constants_app.theme) {
            case "light": setTheme(R.style.AppThemeDrawer); break;
            case "black": setTheme(R.style.AppThemeDrawerBlack); break;
            default: setTheme(R.style.AppThemeDrawerGrey); break;
        }

        set_orientation();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_trade);

        setTitle(getResources().getString(R.string.add_portfolio));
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

        Tracker tracker = db.getTracker();
        if (tracker != null) {
            tracker.setScreenName(this.getClass().getSimpleName());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        editSeccode = (EditText) findViewById(R.id.editSeccode);
        editPrice = (EditText) findViewById(R.id.editPrice);
        editQuantity = (EditText) findViewById(R.id.editQuantity);
        editComment = (EditText) findViewById(R.id.editComment);
        radioSell = (RadioButton) findViewById(R.id.radioSell);
        datePicker = (DatePicker) findViewById(R.id.datePicker);

        fill();
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    //заполнить поля по инструменту
    void fill() {
        Cursor c = db.getRec("seccode", Long.valueOf(getIntent().getStringExtra("id")));
        if (c.moveToFirst()) {
            editSeccode.setText(c.getString(c.getColumnIndex("seccode_trans")));
            editPrice.setText(c.getString(c.getColumnIndex("price")));
        }
        c.close();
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

        if (id == R.id.action_accept) { //кнопка ПРИНЯТЬ
            date.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            new PostDataAsyncTask().execute();
            return true;
        }

        if (id == R.id.action_cancel) { //кнопка ОТМЕНИТЬ
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //отправка запроса на сервер
    public class PostDataAsyncTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                loginOK = post_trade();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (loginOK) {
                Constants_app.seccode_fly_update = System.currentTimeMillis();
                Toast.makeText(AddNewTrade.this, getResources().getString(R.string.form_trade_added), Toast.LENGTH_SHORT).show();
                finish();
            } else
                Toast.makeText(AddNewTrade.this, getResources().getString(R.string.server_NotConnect), Toast.LENGTH_SHORT).show();
        }
    }

    private void set_orientation() {
        if (!db.isTablet(this)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    //отправка сделки на сервер, дата - в секундах
    Boolean post_trade() {
        return db.post_new_trade(
                editSeccode.getText().toString(),
                editPrice.getText().toString(),
                editQuantity.getText().toString(),
                editComment.getText().toString(),
                String.valueOf(date.getTimeInMillis() / 1000),
                radioSell.isChecked() ? "SELL" : "BUY");
    }
}
