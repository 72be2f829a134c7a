/*
 * Edits a pl_lib record by deleting it and then sending the edited values with db.post_new_pl_lib.
 * onCreate reads the record id from the "system" preferences and fills the form from the local
 * row. It hides the pause and term fields but still fills them, so their stored values go out
 * unchanged. Accept parses the price, then queues the delete task and then the post task. Both
 * tasks write the shared loginOK flag, and the post reads it to decide whether to send. A
 * successful post closes the screen; a failure leaves it open with a toast.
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

public class EditPL_lib extends AppCompatActivity {

    EditText editPause, editSeccode, editPrice, editComment, editTerm;
    TextView textPause, textTerm;
    String lang;
    /**
     * Outcome of the last delete or post; starts false. Both tasks write it on a background
     * thread; the post task and both onPostExecute methods read it.
     */
    boolean loginOK;
    SharedPreferences sPref;
    /**
     * cur_price comes from the stored record, new_price from the price field, and delta_price is
     * their absolute difference.
     */
    double cur_price, delta_price, new_price;
    DB db;
    private static final String site_android = Constants_app.domain + "/android/";
    final String LOG_TAG = "myLogs";
    /**
     * Null until del_item runs; a non-null value tells the post task that a delete was queued
     * ahead of it.
     */
    PostDataAsyncTaskDel delTask;
    AccountManager mAccountManager;
    Tracker mTracker;

    /**
     * The edited record's id as text; it is parsed to a long for the local lookup and handed as
     * text to the delete task.
     */
    String item_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        db = new DB(this);
        lang = db.set_lang();

        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use it; unknown names fall back to grey.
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

        // Requested before the layout is built, so the screen starts in the locked orientation.
        set_orientation();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_pl);

        this.setTitle(getResources().getString(R.string.menu_edit_pl_lib));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Opened before the record is read through this DB further down.
        db.open();

        mTracker = db.getTracker();
        if (mTracker != null) {
            mTracker.setScreenName(this.getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        //прочитать item_id - id редактируемой записи
        sPref = getSharedPreferences("system", MODE_PRIVATE);
        // The calling screen stores the id under "item_id"; it must parse as a long for the getRec
        // call below.
        item_id = sPref.getString("item_id", "");

        //заполнить текстовые поля
        Cursor rec = db.getRec("pl_lib", Long.valueOf(item_id));

        //прописать значения полей
        editSeccode = (EditText) findViewById(R.id.editSeccode);
        editPrice = (EditText) findViewById(R.id.editPrice);
        editPause = (EditText) findViewById(R.id.editPause);
        editComment = (EditText) findViewById(R.id.editComment);
        editTerm = (EditText) findViewById(R.id.editTerm);
        textPause = (TextView) findViewById(R.id.textPause);
        textTerm = (TextView) findViewById(R.id.textTerm);

        // INVISIBLE still keeps a view's space, so the text size is also set to 0 to make pause
        // and term take less room; both are still filled below and sent by post_pl_lib.
        editPause.setVisibility(EditText.INVISIBLE);
        textPause.setVisibility(TextView.INVISIBLE);
        textPause.setTextSize(0);
        editPause.setTextSize(0);

        editTerm.setVisibility(EditText.INVISIBLE);
        textTerm.setVisibility(TextView.INVISIBLE);
        textTerm.setTextSize(0);
        editTerm.setTextSize(0);


        ScrollView ScrollDescription = (ScrollView) findViewById(R.id.ScrollDescription);
        // Background colour follows the theme; any name without its own case gets grey.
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
                LOG.d("myLogs", "price " + rec.getString(rec.getColumnIndex("price")) + " pause: " + rec.getString(rec.getColumnIndex("pause")));

                editSeccode.setText(rec.getString(rec.getColumnIndex("seccode")));
                editPrice.setText(rec.getString(rec.getColumnIndex("price")));
                // Kept for the price difference worked out when the edit is accepted.
                cur_price = Double.parseDouble(rec.getString(rec.getColumnIndex("price")));
                editPause.setText(rec.getString(rec.getColumnIndex("pause")));
                editComment.setText(rec.getString(rec.getColumnIndex("comment")));
                // age is compared with the current time in seconds, and the seconds left are
                // truncated to whole days before one is added. For example, 10 days and 3 hours
                // ahead is 874800 s, which gives 10 days and a term of 11. Three hours in the past
                // truncates toward zero to 0, giving 1.
                int term = Math.round(((rec.getInt(rec.getColumnIndex("age")) - System.currentTimeMillis() / 1000) / 24 / 60 / 60)) + 1;
                LOG.d("myLogs", "term " + term);
                editTerm.setText(String.valueOf(term));
            }
            // Closed whether or not a row was found.
            rec.close();
        } else {
            LOG.d("myLogs", "Cursor is null");
        }
        mAccountManager = AccountManager.get(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Drops items added earlier so inflating the menu again does not duplicate them.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_pl_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_accept) { //кнопка ПРИНЯТЬ
            String price = "0";

            if (editPrice.getText().toString().length() == 0) {
                price = "0.0"; //установить при пустом значении цену 0.0
            } else {
                price = editPrice.getText().toString();
            }

            // An empty field is parsed as 0.0; any other non-numeric text is refused with a
            // toast, and nothing is deleted or posted.
            try {
                new_price = Double.parseDouble(price);
            } catch (NumberFormatException e) {
                Toast.makeText(EditPL_lib.this, getResources().getString(R.string.label_price), Toast.LENGTH_SHORT).show();
                return true;
            }

            //рассчитать разность между старой и новой ценой
            if (new_price > cur_price) {
                // Absolute difference: old 100 and new 95 give 5, and so do old 95 and new 100.
                delta_price = new_price - cur_price;
            } else {
                delta_price = cur_price - new_price;
            }

            // The delete and the post below run as two AsyncTasks on the default serial executor,
            // so the delete is done before the post starts; the post sends nothing when the
            // delete failed, so the old entry is not left next to a new one.
            del_item(item_id); //сначала удаляем позицию

            new PostDataAsyncTask().execute(); //запустить асинхронный поток - послать запрос на сервер
            return true;
        }

        if (id == R.id.action_cancel) { //кнопка ОТМЕНИТЬ
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finishes the screen directly; the cancel button and a successful post both close it this
        // way.
        this.finish();
    }


    //отправка запроса на сервер
    public class PostDataAsyncTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // loginOK holds the result of the delete queued before this post; when it failed the
            // old entry is still there and nothing is posted. DuplePL_lib deletes nothing, so its
            // delTask stays null.
            if (delTask != null && !loginOK) return null;
            try {
                // If post_pl_lib returns a null Boolean, unboxing it here throws
                // NullPointerException, and the catch turns that into false.
                loginOK = post_pl_lib(); //отправка позиции на сервер в библиотеку портфелей
            } catch (NullPointerException e) {
                loginOK = false;
                e.printStackTrace();
            } catch (Exception e) {
                loginOK = false;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

        // Success closes the screen; failure keeps the form open with its current values.
        if (loginOK) {
            Toast.makeText(EditPL_lib.this, EditPL_lib.this.getResources().getString(R.string.target_added), Toast.LENGTH_SHORT).show();

            onBackPressed(); //вернуться к списку
        }
        else
        {
            Toast.makeText(EditPL_lib.this, EditPL_lib.this.getResources().getString(R.string.server_NotConnect), Toast.LENGTH_SHORT).show();
        }

        }
    }

    //установить ориентацию
    private void set_orientation() {

        // Phones are locked to portrait. A tablet is locked to the orientation it has when the
        // screen opens, so it does not rotate while open; if the orientation is neither, nothing
        // is requested.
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
    private Boolean post_pl_lib() {

        // Sends each field as raw text, including the hidden pause and term, plus the fixed values
        // "android" and "0". The price goes as typed rather than new_price, so an empty field is
        // sent empty.
        return db.post_new_pl_lib(
                editSeccode.getText().toString(),//seccode
                editPrice.getText().toString(), //price
                editPause.getText().toString(), //pause
                editComment.getText().toString(), //comment
                editTerm.getText().toString(), //term
                "android",
                "0");
    }

    //удаление позиции на сервере
    public void del_item(String id) {

        delTask = new EditPL_lib.PostDataAsyncTaskDel();
        // The task reads params[0] to pick the action and params[3] as the record id.
        delTask.execute("del_item_pl_lib", db.user("login"), db.user("password"), id); //параметры: метод ядра; логин; пароль; id удаляемой записи
    }

    //отправка запроса на сервер
    public class PostDataAsyncTaskDel extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            LOG.d("myLogs", "freshed db 2");
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // params[0] picks the action; any other value does nothing and leaves loginOK as
                // it was.
                if (params[0].equals("list_pl_lib"))
                    loginOK = db.list_pl_lib();

                if (params[0].equals("del_item_pl_lib"))
                {
                    loginOK = db.post_del_item_pl_lib_optimum_new(params[3]);

                    // The local row is removed only after the delete call reports success, so a
                    // failed call keeps it.
                    if (loginOK) //удалить позицию из БД
                    {
                        db.delRec("pl_lib", Long.valueOf(params[3]));
                    }
                }

            } catch (NullPointerException e) {
                // These catches do not touch loginOK, so a call that throws leaves whatever the
                // flag held before; on a fresh screen that is false.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // A failed delete shows a toast; the post queued after it sends nothing.
            if (!loginOK)
                Toast.makeText(EditPL_lib.this, getResources().getString(R.string.server_NotConnect), Toast.LENGTH_SHORT).show();
        }
    }



}
