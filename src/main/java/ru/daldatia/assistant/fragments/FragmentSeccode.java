/*
 * Shows the instruments of one market section in a list that a CursorLoader fills in the
 * background from the local DB. The list is reloaded whenever a row is tapped or update() is
 * called. Tapping a row flags it in the seccode table through db.item_select, and the options menu
 * reads that flag back with finde_flag to open a chart, add a favorite or start a new target. A
 * double tap on one row, or the long-press menu, opens NewPLfromSeccode for that row's id. The DB
 * must be opened in onActivityCreated before initLoader, because onCreateLoader hands the same DB
 * object to the loader.
 */
package ru.daldatia.assistant.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.daldatia.assistant.ChartActivity;
import ru.daldatia.assistant.DB;
import ru.daldatia.assistant.R;
import ru.daldatia.assistant.SearchableActivity;
import ru.daldatia.assistant.pl.NewPLfromSeccode;
import ru.daldatia.assistant.utils.LOG;

public class FragmentSeccode extends ListFragment implements SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Item id of the single context-menu entry; onContextItemSelected matches on this value.
     */
    private static final int CM_ADD_ID = 40;
    //Кнока добавления нового условия для инструмента

    AdapterListSeccode mAdapter;
    ListView lv;
    /**
     * Read by onCreateLoader, onResume and onStart. Changing it after the loader exists has no
     * effect on the query until restartLoader builds a new loader.
     */
    public String section;
    String mCurFilter;
    DB db;
    SharedPreferences sPref;
    //Для возможности запуска фрагмента
    private boolean start_fragment;
    //Для двойного клика
    long lastClickTime = 0;
    long lastClickId = 0;
    /**
     * A second tap on the same row id counts as a double tap only if it comes less than this many
     * milliseconds after the previous tap.
     */
    private static final long DOUBLE_CLICK_TIME_DELTA = 400;  // milliseconds

    final String LOG_TAG = "FSeccode";


    public FragmentSeccode() {
        section = "FOREX";
        start_fragment = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // The same "system" preferences file is opened again in onStart and onContextItemSelected;
        // item_id and the section key are written to it.
        sPref = this.getActivity().getSharedPreferences("system", Context.MODE_PRIVATE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bndl = this.getArguments();
        if (bndl != null) {
            // Arguments override the "FOREX" default set in the constructor. A Bundle without a
            // "section" key yields an empty string, not the default.
            section = bndl.getString("section", "");
            LOG.d(LOG_TAG, "section not null " + section);
        }
        LOG.d(LOG_TAG, "section " + section);
        // With empty text, a cursor with no rows shows a blank list instead of a message.
        setEmptyText("");

        setHasOptionsMenu(true);

        // Open DB
        db = new DB(getActivity());
        db.open();

        // Each column name in from is bound to the view id at the same index in to, so "price"
        // goes to R.id.tvPrice; both arrays must keep the same length and order.
        String[] from = new String[]{"seccode_trans", "seccode", "price",
                "full_name", "percent"};
        int[] to = new int[]{R.id.tvSeccode_trans, R.id.tvSeccode,
                R.id.tvPrice, R.id.tvFullName, R.id.tvPercent};


        // The adapter starts with a null cursor; rows appear only once onLoadFinished swaps in the
        // loader's cursor.
        mAdapter = new AdapterListSeccode(getActivity(),
                R.layout.item_seccode, null, from, to);
        lv = getListView();
        lv.setAdapter(mAdapter);
        setListAdapter(mAdapter);
        // Shows the progress indicator until onLoadFinished; initLoader then starts loader id 0,
        // the id that every later getLoader(0) call in this class relies on.
        setListShown(false);

        // create a loader
        LoaderManager.getInstance(this).initLoader(0, null, this);
        // Long presses on rows now build the menu in onCreateContextMenu; onDestroyView
        // unregisters the same view.
        registerForContextMenu(lv);
        LOG.d("Fragment " + section, "onActivityCreated");

    }

    //------------Создаем меню
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes items already in the menu, so only the menu_pl_seccode items are shown.
        menu.clear();
        inflater.inflate(R.menu.menu_pl_seccode, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        String idItemEdit;

        // The id of the row currently flagged in the seccode table. An empty string is treated as
        // nothing selected, and each action below checks for that before acting.
        idItemEdit = db.finde_flag("seccode", "_id");
        // по id
        switch (item.getItemId()) {
            case R.id.action_chart:

                if (!idItemEdit.isEmpty()) {
                    //Если инструмент выбран

                    String seccode;
                    String section;


                    //Находим название инструмента
                    seccode = db.finde_flag("seccode", "seccode");
                    // This local section hides the field of the same name, so the log line shows
                    // the section stored with the flagged row, not this fragment's section.
                    section = db.finde_flag("seccode", "section");
                    db.finde_flag("seccode", "yahoo");

                    LOG.d("FSeccode", seccode + " --- " + section + " id:" + idItemEdit + ":");

                    startChartActivity(seccode, idItemEdit, 5);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_chart_item),
                            Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.action_favorite:
                //Если инструмент выбран
                if (!idItemEdit.isEmpty()) {
                    // Saves the flagged id under item_id in the system preferences before the
                    // favorites lookup.
                    sPref.edit().putString("item_id", idItemEdit).apply();
                    LOG.i("FSeccode", "id = " + idItemEdit);
                    LOG.i("FSeccode", "item = " + db.finde_id_str("favorites", "_id", idItemEdit));
                    String selected = db.finde_flag("seccode", "seccode_trans");
                    // The item counts as a duplicate when the favorites table already has a row
                    // with the same seccode_trans; in that case only the already_favorite toast is
                    // shown.
                    if (db.finde_id_str("favorites", "seccode_trans", selected).isEmpty()) {
                        LOG.i("FSeccode", "finde_flag seccode = " + db.finde_flag("seccode", "_id"));
                        // add_fav_item takes the seccode row id as a long, parsed from the same
                        // _id flag that was read as a string above.
                        db.add_fav_item(Long.parseLong(db.finde_flag("seccode", "_id")));
                        Toast.makeText(getActivity(), getResources().getString(R.string.favorite_added),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.already_favorite),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_add_favorite),
                            Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.action_search:
                // The application context is not an activity, so starting an activity from it
                // needs FLAG_ACTIVITY_NEW_TASK.
                Intent intent = new Intent(this.getActivity().getApplicationContext(), SearchableActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.getActivity().getApplicationContext().startActivity(intent);
                return true;
            case R.id.action_new_seccode:
                //новое условие для выбранного инструмента
                //Если инструмент выбран
                if (!idItemEdit.isEmpty()) {
                    //Начало новый экшн для создания целевого уровня
                    Intent intentNewPLfromSeccode = new Intent(getActivity(), NewPLfromSeccode.class);
                    intentNewPLfromSeccode.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Passes the row id as a String under "id", the same key and type that the
                    // context menu and the double tap use.
                    intentNewPLfromSeccode.putExtra("id", idItemEdit);
                    //Для связи сигнала с уровнем

                    getActivity().startActivity(intentNewPLfromSeccode);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_add_target),
                            Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    /**
     * The symbol and id extras come from the arguments; the period and price extras are constant
     * values written on every call.
     */
    public void startChartActivity(String seccode, String idItemEdit, int period) {
        final Intent intent = new Intent(getActivity(), ChartActivity.class);
        intent.putExtra("symbol", seccode);
        intent.putExtra("id", idItemEdit);
        intent.putExtra("period", 0);
        intent.putExtra("price", "1234");
        startActivity(intent);
    }

    //Регистрация Контекстного меню ТОЛЬКО ДЛЯ ЭЛЕМЕНТОВ ЛИСТА
    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Adds one entry whichever row was pressed, because registerForContextMenu covers the
        // whole list view.
        super.onCreateContextMenu(menu, v, menuInfo);

        //Для долгого нажатия на общий листвью-->android.R.id.list


        menu.add(0, CM_ADD_ID, 0, getResources().getString(R.string.new_target));


    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        SharedPreferences.Editor ed;
        sPref = getActivity()
                .getSharedPreferences("system", Context.MODE_PRIVATE);
        ed = sPref.edit();
        if (item.getItemId() == CM_ADD_ID) {

            //// получаем инфу о пункте списка
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // acmi.id is the adapter's item id for the long-pressed row, which can differ from the
            // row flagged in the DB. That id is saved as item_id and sent as the "id" extra.
            ed.putString("item_id", String.valueOf(acmi.id)).apply();

            //Начало не новый экшн для создания целевого уровня
            Intent intentNewPLfromSeccode = new Intent(getActivity(), NewPLfromSeccode.class);
            intentNewPLfromSeccode.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentNewPLfromSeccode.putExtra("id", String.valueOf(acmi.id));
            //Для связи сигнала с уровнем

            getActivity().startActivity(intentNewPLfromSeccode);


            return true;

        }
        // Any other item id falls through to the default handling.
        return super.onContextItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();

        Tracker t = db.getTracker();

        // Устанавливаем имя экрана и отсылаем данные
        if (t != null) {
            // The screen name joins the class name and the section, for example
            // "FragmentSeccode.FOREX" for the default section.
            t.setScreenName(this.getClass().getSimpleName() + "." + section);
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences.Editor ed;
        //Возможность запуска фрагмента
        start_fragment = true;

        sPref = getActivity()
                .getSharedPreferences("system", Context.MODE_PRIVATE);
        ed = sPref.edit();
        // Stores the section name under a key equal to itself, for example key "FOREX" with value
        // "FOREX", so each started section leaves an entry in the file.
        ed.putString(section, section).apply();

    }

    @Override
    public void onPause() {
        super.onPause();
        // onStart and onPause both set this flag to true, so once the fragment has started,
        // update() reloads for the rest of this instance's life.
        start_fragment = true;
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registerForContextMenu call in onActivityCreated.
        unregisterForContextMenu(lv);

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
        // An empty or null query becomes null, so "" and null count as the same filter.
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
        // Don't do anything if the filter hasn't actually changed.
        if (mCurFilter == null && newFilter == null) {
            return true;
        }
        if (mCurFilter != null && mCurFilter.equals(newFilter)) {
            return true;
        }
        // Example: going from "" to "EUR" stores "EUR" and restarts, typing "EUR" again returns at
        // the equality check, and clearing to "" stores null and restarts once. restartLoader
        // drops loader 0 and calls onCreateLoader again with the current db and section.
        mCurFilter = newFilter;
        LoaderManager.getInstance(this).restartLoader(0, null, this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // логика двойного клика
        long clickTime = System.currentTimeMillis();

        // Example: taps on row 7 at 1000 ms and 1300 ms differ by 300, which is under 400 with the
        // same id, so NewPLfromSeccode opens. A tap at 1500 ms on row 9 does not open it. On the
        // first tap lastClickTime is 0, so the difference is the full clock value and never
        // qualifies.
        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA && lastClickId == id) {
            LOG.d(LOG_TAG, "double_click");
            Intent intentNewPL = new Intent(getActivity(), NewPLfromSeccode.class);
            intentNewPL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentNewPL.putExtra("id", String.valueOf(id));
            startActivity(intentNewPL);
        }
        // Updated after the check, so each tap is compared with the one just before it; taps at 0,
        // 300 and 600 ms on one row open the screen twice.
        lastClickTime = clickTime;
        // Next, item_select flags this row in the seccode table, and forceLoad reloads loader 0 so
        // the list shows the data after that write.
        lastClickId = id;

        // запись в global данных из выбраного элемента

        db.item_select("seccode", id);
        //Быстро обновить курсор
        LoaderManager.getInstance(this).getLoader(0).forceLoad();

    }

    // класс-загрузчик
    static class MyCursorLoader extends CursorLoader {

        /**
         * The DB and the section are fixed when the loader is built; a different section needs a
         * new loader from onCreateLoader.
         */
        DB db;
        String section;

        public MyCursorLoader(Context context, DB db, String section) {
            super(context);
            this.db = db;
            this.section = section;

        }

        @Override
        public Cursor loadInBackground() {

            // Runs on the loader's worker thread; the returned cursor is delivered to
            // onLoadFinished on the main thread.
            return db.getSeccode("seccode", section);

        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();

            // super.onStartLoading keeps CursorLoader's own start handling; this extra check
            // forces a reload only if a content change is still pending.
            if (takeContentChanged())
                forceLoad();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new MyCursorLoader(getActivity(), db, section);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // The list fades in when the fragment is resumed and appears without animation otherwise,
        // for example when the load finishes before onResume.
        if (isResumed())
            setListShown(true);
        else {
            setListShownNoAnimation(true);
        }

    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

        // Drops the adapter's reference to the cursor the loader is releasing.
        mAdapter.swapCursor(null);
    }


    /**
     * Public refresh entry for callers; it does nothing until onStart has set start_fragment.
     */
    public void update() {
        update_view();
    }

    private void update_view() {

        if (start_fragment) {
            try {
                // getLoader returns null when loader 0 does not exist; the resulting
                // NullPointerException is caught and printed instead of ending the app.
                LoaderManager.getInstance(this).getLoader(0).forceLoad();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

}
