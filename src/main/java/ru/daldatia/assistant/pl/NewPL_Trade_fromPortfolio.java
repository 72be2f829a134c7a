package ru.daldatia.assistant.pl;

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

/**
 * New target price tied to a portfolio trade: filled from the instrument in extra "id" and posted
 * with the trade id from extra "trade_id".
 */
public class NewPL_Trade_fromPortfolio extends AppCompatActivity {

    EditText editSeccode, editPrice, editPause, editComment, editTerm;
    boolean loginOK;
    DB db;
    String trade_id;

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

        setContentView(R.layout.add_pl);

        setTitle(getResources().getString(R.string.menu_add_pl));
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

        trade_id = getIntent().getStringExtra("trade_id");
        Cursor c = db.getRec("seccode", Long.valueOf(getIntent().getStringExtra("id")));

        editSeccode = (EditText) findViewById(R.id.editSeccode);
        editPrice = (EditText) findViewById(R.id.editPrice);
        editPause = (EditText) findViewById(R.id.editPause);
        editComment = (EditText) findViewById(R.id.editComment);
        editTerm = (EditText) findViewById(R.id.editTerm);

        TextView description_pl = (TextView) findViewById(R.id.description_pl);
        description_pl.setText(Html.fromHtml(getResources().getString(R.string.description_pl)));

        ScrollView scrollDescription = (ScrollView) findViewById(R.id.ScrollDescription);
        switch (Constants_app.theme) {
            case "light": scrollDescription.setBackgroundColor(getResources().getColor(R.color.window_background)); break;
            case "black": scrollDescription.setBackgroundColor(getResources().getColor(R.color.window_background_black)); break;
            default: scrollDescription.setBackgroundColor(getResources().getColor(R.color.window_background_grey)); break;
        }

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
        switch (item.getItemId()) {
            case R.id.action_cancel:
                onBackPressed();
                return true;
            case R.id.action_accept:
                new PostDataAsyncTask().execute();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class PostDataAsyncTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            try {
                loginOK = db.post_new_pl_trade(
                        editSeccode.getText().toString(),
                        editPrice.getText().toString(),
                        editPause.getText().toString(),
                        editComment.getText().toString(),
                        editTerm.getText().toString(),
                        "android",
                        "0",
                        trade_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String myMessage) {
            if (loginOK) {
                Toast.makeText(NewPL_Trade_fromPortfolio.this, getResources().getString(R.string.target_added), Toast.LENGTH_SHORT).show();
                finish();
            } else
                Toast.makeText(NewPL_Trade_fromPortfolio.this, getResources().getString(R.string.server_NotConnect), Toast.LENGTH_SHORT).show();
        }
    }

    private void set_orientation() {
        if (!db.isTablet(this)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
}
