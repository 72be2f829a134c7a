/*
 * Shows the signals from the local DB table signals, loaded in the background by a CursorLoader
 * and reloaded after each change. Opening the screen stops ASTServiceRepeatNotice and starts
 * ASTServiceOneVoice. Tapping a signal marks it read and flagged, cancels a notification and stops
 * the repeat service again. The options menu archives or deletes the flagged row after a
 * confirmation dialog, while the long-press menu acts at once on the pressed row. Server calls run
 * in PostDataAsyncTask, which sets the shared loginOK flag that onPostExecute reads to toast a
 * failure or store the newest signal id.
 */
package ru.daldatia.assistant.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.daldatia.assistant.DB;
import ru.daldatia.assistant.R;
import ru.daldatia.assistant.SearchableActivity;
import ru.daldatia.assistant.service.ASTServiceOneVoice;
import ru.daldatia.assistant.service.ASTServiceRepeatNotice;
import ru.daldatia.assistant.utils.LOG;

public class FragmentSignals extends ListFragment implements SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    AdapterListSignals mAdapter_signal;
    ListView lv;
    NotificationManager nm;
    SharedPreferences prefs;

    /**
     * Context-menu item ids, matched in onContextItemSelected.
     */
    private static final int CM_TOARCHIVE_ID = 1;
    private static final int CM_DELETE_ID = 2;
    private static final int CM_DEL_ALL_ID = 3;

    SharedPreferences sPref;
    DB db;
    String mCurFilter;
    /**
     * True between onStart and onStop; update() reloads the list only during that window.
     */
    private boolean start_fragment = false;
    /**
     * Holds the last started task. del_item, del_all_item and arch_item each replace it with a new
     * instance, since an AsyncTask instance can be executed only once.
     */
    PostDataAsyncTask mt;

    final String LOG_TAG = "F_Signals";
    /**
     * Written in doInBackground on a worker thread and read in onPostExecute on the main thread;
     * tasks started close together share this one field.
     */
    boolean loginOK;
    //Переменная для изменения флага контекстного меню
    boolean bMenu;
    /**
     * Reused by both confirmation dialogs; each dialog method assigns a new builder before
     * showing.
     */
    AlertDialog.Builder ad;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText("");
        // добавляем меню
        setHasOptionsMenu(true);
        // Used in onListItemClick to cancel a posted notification; the repeat-notice service is
        // stopped as soon as the view is created.
        nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        //Останавливаем сервис репарт
        getActivity().stopService(new Intent(getActivity(), ASTServiceRepeatNotice.class));

        // Open
        db = new DB(getActivity());
        // Opened before initLoader, because onCreateLoader passes this DB to the loader.
        db.open();

        String[] from = new String[]{"readed", "datetime", "message"};
        // Mapping is by index: readed goes to tvNew, datetime to tvText2 and message to tvText3.
        int[] to = new int[]{R.id.tvNew, R.id.tvText2, R.id.tvText3};


        // list render
        mAdapter_signal = new AdapterListSignals(getActivity(),
                R.layout.item_signals, null, from, to);
        lv = getListView();


        lv.setAdapter(mAdapter_signal);
        setListAdapter(mAdapter_signal);
        // Shows progress until onLoadFinished calls setListShown(true).
        setListShown(false);

        // Loader id 0 is the id every getLoader(0) call in this class uses, including the
        // unguarded one in onResume.
        LoaderManager.getInstance(this).initLoader(0, null, this);


        registerForContextMenu(lv);

        // Starts ASTServiceOneVoice every time the view is created.
        initiateRefresh();

    }

    public FragmentSignals() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        LOG.i("F_Signals", "onCreate");
        // The "system" preferences held here are used later by PostDataAsyncTask.onPostExecute to
        // save id_mess.
        sPref = getActivity().getSharedPreferences("system", Context.MODE_PRIVATE);

    }





    ////------------Создаем меню
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();

        inflater.inflate(R.menu.menu_signals, menu);
    }

    // Обработки меню

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        String idItemEdit;

        // Id of the row flagged in the signals table. An empty string is treated as no selection
        // and gets a toast instead of a dialog.
        idItemEdit = db.finde_flag("signals", "_id");

        switch (item.getItemId()) {
            case R.id.action_arch:
                if (!idItemEdit.isEmpty()) {
                    arch_item_dialog();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_copy_signal_to_arch),
                            Toast.LENGTH_LONG).show();
                }
                return true;


            case R.id.action_del_signals:
                if (!idItemEdit.isEmpty()) {
                    del_item_dialog();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_del_signal),
                            Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.action_search:

                Intent intent = new Intent(this.getActivity().getApplicationContext(), SearchableActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The application context is not an activity, so starting an activity from it
                // needs FLAG_ACTIVITY_NEW_TASK.
                this.getActivity().getApplicationContext().startActivity(intent);


                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    private void del_item_dialog() {

        String dialoge_title;
        String dialoge_mess;


        String Yes_button;
        String No_button;

        dialoge_title = getResources().getString(R.string.dialoge_del_notiec);
        // The dialog text is the message column of the flagged signal.
        dialoge_mess = db.finde_flag("signals", "message");

        Yes_button = getResources().getString(R.string.yes);
        No_button = getResources().getString(R.string.no);


        ad = new AlertDialog.Builder(getActivity());


        ad.setTitle(dialoge_title);
        ad.setMessage(dialoge_mess);

        ad.setPositiveButton(Yes_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The id is read again when Yes is pressed, so the dialog acts on whatever row is
                // flagged at that moment, not on the id read in onOptionsItemSelected.
                del_item(db.finde_flag("signals", "_id"));
            }
        });
        // No, back and touches outside the dialog close it without changes.
        ad.setNegativeButton(No_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {

            }
        });
        ad.setCancelable(true);
        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

            }
        });
        ad.show();

    }

    private void arch_item_dialog() {

        String dialoge_title;
        String dialoge_mess;


        String Yes_button;
        String No_button;

        dialoge_title = getResources().getString(R.string.dialoge_copy_to_arch);
        dialoge_mess = db.finde_flag("signals", "message");

        Yes_button = getResources().getString(R.string.yes);
        No_button = getResources().getString(R.string.no);


        ad = new AlertDialog.Builder(getActivity());


        ad.setTitle(dialoge_title);
        ad.setMessage(dialoge_mess);

        ad.setPositiveButton(Yes_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // As with delete, the id is read at confirm time, not when the dialog opened.
                arch_item(db.finde_flag("signals", "_id"));
            }
        });
        ad.setNegativeButton(No_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {

            }
        });
        ad.setCancelable(true);
        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

            }
        });
        ad.show();

    }


    private void initiateRefresh() {

        try {
            // startService can throw, for example IllegalStateException when the app may not start
            // a service from the background; here the failure is only logged.
            getActivity().startService(new Intent(getActivity(), ASTServiceOneVoice.class));

        } catch (Exception e) {
            LOG.e("fragment_signals", "Failed to start ASTServiceOneVoice");
        }

    }




    /**
     * Public refresh entry for callers outside this fragment.
     */
    public void update() {
        update_view();
    }


    private void update_view() {

        if (start_fragment) {
            try {
                // The catch covers getLoader returning null when loader 0 does not exist.
                LoaderManager.getInstance(this).getLoader(0).forceLoad();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();


        // No null check is needed here: loader 0 exists because initLoader ran in
        // onActivityCreated, which comes before onResume.
        LoaderManager.getInstance(this).getLoader(0).forceLoad();

        prefs = getActivity().getSharedPreferences("system", Context.MODE_PRIVATE);
        // Each return to the foreground clears true_notify and stops the repeat-notice service.
        prefs.edit().putBoolean("true_notify", false).apply();
        getActivity().stopService(new Intent(getActivity(), ASTServiceRepeatNotice.class));

        Tracker t = db.getTracker();

        // Устанавливаем имя экрана и отсылаем данные
        if (t != null) {
            t.setScreenName(this.getClass().getSimpleName());
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        start_fragment = true;
    }



    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // After this point, update() skips reloads until the next onStart.
        start_fragment = false;

    }

    @Override
    public void onDestroyView() {
        // Unregisters while the list view still exists, before super tears down the view.
        unregisterForContextMenu(lv);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // An empty or null query becomes null. The loader restarts only on a real change, for
        // example null to "USD" or "USD" to null, never "USD" to "USD".
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
        // Don't do anything if the filter hasn't actually changed.
        if (mCurFilter == null && newFilter == null) {
            return true;
        }
        if (mCurFilter != null && mCurFilter.equals(newFilter)) {
            return true;
        }
        mCurFilter = newFilter;
        LoaderManager.getInstance(this).restartLoader(0, null, this);


        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The steps run in order: new_read marks the row read, notifyDataSetChanged redraws from
        // the current cursor, item_select flags the row, and forceLoad fetches a fresh cursor that
        // reflects both DB writes.
        db.new_read("signals", id);

        mAdapter_signal.notifyDataSetChanged();
        db.item_select("signals", id);
        LoaderManager.getInstance(this).getLoader(0).forceLoad();

        // Removes the notification posted under this id, if it is still shown.
        nm.cancel(100500);

        //При прочтении циклического уведомления сбрасываем сервис
        getActivity().stopService(new Intent(getActivity(), ASTServiceRepeatNotice.class));

    }


    // ///////////////Класс загрузка данных
    static class MyCursorLoader extends CursorLoader {

        DB db;

        public MyCursorLoader(Context context, DB db) {
            super(context);
            this.db = db;
        }

        @Override
        public Cursor loadInBackground() {


            // Runs on the loader's worker thread; the result goes to onLoadFinished on the main
            // thread.
            return db.getAllSignals("signals");
        }

        @Override
        protected void onStartLoading() {

            super.onStartLoading();
            // The hashCode in the log tells separate loader instances apart. After super, the
            // check forces a reload only if a content change is still pending.
            LOG.d("loader", this.hashCode() + " onStartLoading");
            if (takeContentChanged())
                forceLoad();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new MyCursorLoader(getActivity(), db);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        mAdapter_signal.swapCursor(data);
        // The list fades in when the fragment is resumed and appears without animation otherwise.
        if (isResumed())
            setListShown(true);
        else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is releasing.
        mAdapter_signal.swapCursor(null);
    }


    //--------Регистрация Контекстного меню ТОЛЬКО ДЛЯ ЭЛЕМЕНТОВ ЛИСТА
    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        //Для долгого нажатия на общий листвью-->android.R.id.list
        menu.add(0, CM_TOARCHIVE_ID, 0, getResources().getString(R.string.to_archive));
        // All three entries are offered for every row.
        menu.add(0, CM_DELETE_ID, 0, getResources().getString(R.string.del_record));
        menu.add(0, CM_DEL_ALL_ID, 0, getResources().getString(R.string.del_all_record));

        bMenu = true;
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        //// получаем инфу о пункте списка
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // Delete and archive use acmi.id, the long-pressed row's adapter id, and run without the
        // confirmation dialog that the options menu shows.
        if (item.getItemId() == CM_DELETE_ID) {
            // удаляем запись из БД
            del_item(String.valueOf(acmi.id));
            return true;
        } else if (item.getItemId() == CM_TOARCHIVE_ID) {
            LOG.d(LOG_TAG, "TOARCHIVE -=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=");

            arch_item(String.valueOf(acmi.id));
            return true;
        } else if (item.getItemId() == CM_DEL_ALL_ID) {
            // Clears every signal, whichever row was pressed.
            del_all_item();

            return true;

        }
        return super.onContextItemSelected(item);
    }


    /**
     * Deletes the local row first, then restarts ASTServiceOneVoice, then informs the server in
     * the background. A non-numeric id makes Long.valueOf throw NumberFormatException before
     * anything is deleted.
     */
    public void del_item(String idItemEdit) {
        db.delRec("signals", Long.valueOf(idItemEdit));
        initiateRefresh();
        mt = new PostDataAsyncTask();
        mt.execute("del_item_signals", idItemEdit);
    }


    public void del_all_item() {
        // Empties the whole local signals table before the server request starts.
        db.delAllRec("signals");
        initiateRefresh();
        //Асинхронно
        mt = new PostDataAsyncTask();
        mt.execute("del_all_item_signals");
    }

    public void arch_item(String idItemEdit) {
        // Nothing changes locally here; the server call and the copy into the archive both run in
        // doInBackground.
        mt = new PostDataAsyncTask();
        mt.execute("arch_item_signals", idItemEdit);
    }

    /**
     * Runs one server action chosen by params[0]; params[1] is the signal id where needed. Results
     * go to the shared loginOK field.
     */
    public class PostDataAsyncTask extends AsyncTask<String, Void, String> {


        /**
         * запуск фоновой задачи в потоке
         */

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * начало новой задачи в потоке
         */

        @Override
        protected String doInBackground(String... params) {

            try {
                // These are separate if statements, not else-if, but the action names differ, so
                // at most one branch runs for a given params[0].
                if (params[0].equals("list_seccode")) {
                    // Each branch overwrites loginOK; an unmatched action leaves the previous
                    // value in place, and an exception sets it false.
                    loginOK = db.list_seccode_optimum_new();
                }
                if (params[0].equals("list_signals")) {
                    // list_signals sends params[1] together with the highest signal id currently
                    // in the local table.
                    int id_mess = db.getMaxID("signals");
                    LOG.d(LOG_TAG, "```id_mess: " + id_mess);
                    loginOK = db.list_signals(params[1], id_mess);
                    LOG.d(LOG_TAG, "```id_mess: " + id_mess + " loginOK: " + loginOK);

                }
                //Для события удаления и отметки
                if (params[0].equals("del_item_signals")) {
                    // A missing params[1] throws ArrayIndexOutOfBoundsException, which the catch
                    // below turns into loginOK false.
                    loginOK = db.post_del_item_signals(params[1]);

                }
                if (params[0].equals("del_all_item_signals")) {
                    loginOK = db.post_del_all_item_signals();

                }
                if (params[0].equals("arch_item_signals")) {
                    // The local archive copy follows the server call whatever that call returned.
                    // A non-numeric id makes Long.valueOf throw, which also ends in loginOK false.
                    loginOK = db.post_arch_item_signals(params[1]);
                    //Копируем в архив
                    db.copyRec(Long.valueOf(params[1]));
                }

            } catch (NullPointerException e) {
                // NullPointerException is caught separately from Exception but handled the same
                // way.
                loginOK = false;
                e.printStackTrace();
            } catch (Exception e) {
                loginOK = false;
                e.printStackTrace();
            }

            // The result is always null; onPostExecute decides only from loginOK.
            return null;
        }

        /**
         * событие после завершения задачи
         */

        @Override
        protected void onPostExecute(String response) {

            // Any failure, including an exception above, leaves loginOK false; the toast shows
            // only while the fragment is still on its screen.
            if (!loginOK) {
                if (isAdded())
                    Toast.makeText(getActivity(), getResources().getString(R.string.server_NotConnect),
                            Toast.LENGTH_SHORT).show();


                LOG.d(LOG_TAG, "not freshed db 3");

            } else {
                LOG.d(LOG_TAG, "```id_mess:  \u0441\u0443\u043a\u0430  loginOK: " + loginOK);


                // Saves the highest signal id now in the local table as a String under id_mess, so
                // a largest _id of 42 is stored as "42".
                sPref.edit().putString("id_mess", String.valueOf(db.getMaxID("signals"))).apply();

            }


        }

    }
}
