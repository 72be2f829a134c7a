package ru.daldatia.assistant.pl;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.daldatia.assistant.DB;
import ru.daldatia.assistant.R;
import ru.daldatia.assistant.globals.Constants_app;

/**
 * Screen for editing a target price: the level in "item_id" of the "system" preferences is loaded
 * into the form and posted back under the same id.
 */
public class EditPL extends AppCompatActivity {

    EditText editSeccode, editPrice, editPause, editComment, editTerm;
    boolean loginOK;
    DB db;
    String item_id;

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

        setTitle(getResources().getString(R.string.menu_edit_pl));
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
        editPause = (EditText) findViewById(R.id.editPause);
        editComment = (EditText) findViewById(R.id.editComment);
        editTerm = (EditText) findViewById(R.id.editTerm);

        ScrollView scrollDescription = (ScrollView) findViewById(R.id.ScrollDescription);
        switch (Constants_app.theme) {
            case "light": scrollDescription.setBackgroundColor(getResources().getColor(R.color.window_background)); break;
            case "black": scrollDescription.setBackgroundColor(getResources().getColor(R.color.window_background_black)); break;
            default: scrollDescription.setBackgroundColor(getResources().getColor(R.color.window_background_grey)); break;
        }

        fill();
    }

    //заполнить форму уровнем из item_id - id редактируемой записи
    void fill() {
        item_id = getSharedPreferences("system", MODE_PRIVATE).getString("item_id", "");
        Cursor rec = db.getRec("pl", Long.valueOf(item_id));
        if (rec.moveToFirst()) {
            editSeccode.setText(rec.getString(rec.getColumnIndex("seccode")));
            editPrice.setText(rec.getString(rec.getColumnIndex("price")));
            editPause.setText(rec.getString(rec.getColumnIndex("pause")));
            editComment.setText(rec.getString(rec.getColumnIndex("comment")));
            // age - время окончания в секундах, срок - оставшиеся дни плюс один
            long term = (rec.getLong(rec.getColumnIndex("age")) - System.currentTimeMillis() / 1000) / 86400 + 1;
            editTerm.setText(String.valueOf(term));
        }
        rec.close();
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
                loginOK = post_pl();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (loginOK) {
                Toast.makeText(EditPL.this, getResources().getString(R.string.target_added), Toast.LENGTH_SHORT).show();
                finish();
            } else
                Toast.makeText(EditPL.this, getResources().getString(R.string.server_NotConnect), Toast.LENGTH_SHORT).show();
        }
    }

    private void set_orientation() {
        if (!db.isTablet(this)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    //отправка позиции на сервер, item - id записи ("0" - новая)
    Boolean post_pl() {
        return db.post_new_pl(
                editSeccode.getText().toString(),
                editPrice.getText().toString(),
                editPause.getText().toString(),
                editComment.getText().toString(),
                editTerm.getText().toString(),
                "android",
                "0",
                item_id);
    }
}
