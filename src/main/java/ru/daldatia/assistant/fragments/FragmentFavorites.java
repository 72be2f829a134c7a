/*
 * Shows the user's favorite securities from the local `DB` in a list, loaded through a cursor
 * loader, and acts on one selected row from the options menu: search, new target, delete, move up
 * or down, and chart. The selection is stored in the database rather than in the fragment.
 * `onListItemClick` flags a row with `item_select`, and the menu handlers read it back with
 * `finde_flag`, treating an empty id as no selection. Every change reloads loader 0, which
 * `onActivityCreated` must create before any `getLoader(0)` call. The `start_fragment` flag limits
 * `update` to the span between `onStart` and `onStop`.
 */
package ru.daldatia.assistant.fragments;

import android.app.ActivityManager;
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
import androidx.appcompat.app.AlertDialog;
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
import ru.daldatia.assistant.globals.Constants_app;
import ru.daldatia.assistant.pl.NewPLfromSeccode;
import ru.daldatia.assistant.service.ASTServiceGetSeccodeOne;
import ru.daldatia.assistant.utils.LOG;

public class FragmentFavorites extends ListFragment implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Largest gap between two clicks on the same row that still counts as a double click; clicks
     * at 1000 ms and 1350 ms differ by 350, which is under 400, so the second one opens a new
     * target.
     */
    private static final long DOUBLE_CLICK_TIME_DELTA = 400;//milliseconds
    final String LOG_TAG = "FFavorites";
    // Меню контекстное
    private static final int CM_ADD_ID = 50;
    private static final int CM_DELETE_ID = 54;
    AdapterListSeccode mAdapter;
    ListView lv;
    String mCurFilter;
    SharedPreferences sPref;
    AlertDialog.Builder ad;
    DB db;
    long lastClickTime = 0;
    long lastClickId = 0;
    /**
     * Set true in onStart and false in onStop; update_view reloads only while it is true.
     */
    private boolean start_fragment = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this the fragment gets no onCreateOptionsMenu or onOptionsItemSelected calls.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // The "system" preferences file, also written by the menu handlers and startservice.
        sPref = getActivity().getSharedPreferences("system", Context.MODE_PRIVATE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Give some text to display if there is no data.
        setEmptyText("");

        db = new DB(getActivity());
        db.open();
        // Drops any selection left from before, so the menu actions report "no selection" until a
        // row is clicked.
        db.clear_flags("seccode");


        // Columns and view ids pair by index, so seccode_trans fills tvSeccode_trans and percent
        // fills tvPercent; both arrays must keep the same length and order.
        String[] from = {"seccode_trans", "seccode", "price", "full_name", "percent"};
        int[] to = {R.id.tvSeccode_trans, R.id.tvSeccode, R.id.tvPrice, R.id.tvFullName, R.id.tvPercent};

        // Starts with no cursor; onLoadFinished swaps the loaded one in.
        mAdapter = new AdapterListSeccode(getActivity(), R.layout.item_seccode, null, from, to);
        lv = getListView();
        lv.setAdapter(mAdapter);


        setListAdapter(mAdapter);
        // Start out with a progress indicator.
        setListShown(false);

        // Loader id 0 is the one every forceLoad call fetches with getLoader(0), so those calls
        // depend on this having run.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        sPref.edit().putString("favorite", "favorite").apply();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes items added earlier by the activity or other fragments, leaving only the
        // favorites menu.
        menu.clear();
        inflater.inflate(R.menu.menu_favorites, menu);

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        SharedPreferences.Editor ed = sPref.edit();
        // The _id of the flagged row, stored as "item_id" before the switch, so it is saved for
        // every menu item, including search.
        String id = db.finde_flag("seccode", "_id");
        ed.putString("item_id", id).apply();
        switch (item.getItemId()) {
            case R.id.action_search:
                Intent intent = new Intent(getActivity().getApplicationContext(), SearchableActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("action", "favorites");
                getActivity().getApplicationContext().startActivity(intent);
                return true;
            case R.id.action_new_fav_target:
                if (!id.isEmpty()) {
                    ed.putString("item_id", id).apply();
                    Intent in = new Intent(getActivity(), NewPLfromSeccode.class);
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    in.putExtra("id", id);
                    getActivity().startActivity(in);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_add_target), Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.action_fav_del:
                if (!id.isEmpty()) {
                    del_fav_dialog();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_del_item), Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.action_fav_up:
                if (!id.isEmpty()) {
                    String seccode = db.finde_flag("seccode", "seccode_trans");
                    // The row is found by seccode_trans, not by _id. The loader reloads, the
                    // change time goes to both the preferences and Constants_app, then update
                    // reloads again if the fragment is started.
                    db.up_fav(seccode);
                    LOG.i(LOG_TAG, "click up id:" + id);

                    LoaderManager.getInstance(this).getLoader(0).forceLoad();

                    ed.putString("seccode_update", "" + System.currentTimeMillis()).apply();
                    Constants_app.seccode_fly_update = System.currentTimeMillis();

                    LOG.v("seccode_update", "update seccode up " + System.currentTimeMillis());

                    update();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_sort_target), Toast.LENGTH_LONG).show();
                }

                return true;
            case R.id.action_fav_down:
                if (!id.isEmpty()) {
                    String seccode = db.finde_flag("seccode", "seccode_trans");
                    db.down_fav(seccode);
                    LOG.d(LOG_TAG, "click down seccode_trans:" + seccode);

                    LoaderManager.getInstance(this).getLoader(0).forceLoad();

                    ed.putString("seccode_update", "" + System.currentTimeMillis()).apply();
                    Constants_app.seccode_fly_update = System.currentTimeMillis();

                    LOG.v("seccode_update", "update seccode down " + System.currentTimeMillis());

                    update();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_sort_target), Toast.LENGTH_LONG).show();
                }

                return true;
            case R.id.action_fav_chart:
                if (!id.isEmpty()) {
                    // The chart gets the raw seccode column, while the sort and delete actions use
                    // seccode_trans.
                    String seccode = db.finde_flag("seccode", "seccode");
                    LOG.i(LOG_TAG, seccode + "  " + db.finde_flag("seccode", "section"));
                    startChartActivity(seccode, id, 5);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_chart_item), Toast.LENGTH_LONG).show();
                }
                return true;
            default:
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the chart for the given symbol and row id, with period 0 and a constant price extra.
     */
    public void startChartActivity(String seccode, String id, int tf) {
        Intent chartIntent = new Intent(getActivity(), ChartActivity.class);
        chartIntent.putExtra("symbol", seccode);
        chartIntent.putExtra("id", id);
        chartIntent.putExtra("period", 0);
        chartIntent.putExtra("price", "1234");
        startActivity(chartIntent);
    }

    /**
     * Asks for confirmation and shows the selected row's seccode_trans as the message; only the
     * positive button changes data.
     */
    private void del_fav_dialog() {
        String title = getResources().getString(R.string.dialoge_del_favorite);
        String message = db.finde_flag("seccode", "seccode_trans");
        String button1String = getResources().getString(R.string.yes);
        String button2String = getResources().getString(R.string.no);

        ad = new AlertDialog.Builder(getActivity());
        ad.setTitle(title);  // заголовок
        ad.setMessage(message); // сообщение

        // кнопка положительного ответа
        ad.setPositiveButton(button1String, (dialog, arg1) -> {
            // The flag is read again when the button is pressed, not taken from the message built
            // earlier.
            String seccode = db.finde_flag("seccode", "seccode_trans");
            del_item(seccode);
        });
        // кнопка отрицательного ответа
        ad.setNegativeButton(button2String, (arg0, arg1) -> {
        });
        ad.setCancelable(true);
        ad.setOnCancelListener(arg0 -> {
        });
        ad.show();

    }

    public void del_item(String seccode) {
        // Deletes every favorites row whose seccode_trans matches, then runs resort_fav before the
        // reload so the list shows the new order.
        db.del_find_cell("favorites", "seccode_trans", seccode);

        db.resort_fav();
        initiateRefresh();
        // Clears the selection after the delete, so the menu actions no longer act on a row that
        // is gone.
        db.clear_flags("seccode");

        // Records the change time, the same way the up and down handlers do.
        Constants_app.seccode_fly_update = System.currentTimeMillis();

    }

    /**
     * Through onRefreshComplete this reduces to a forceLoad on loader 0.
     */
    private void initiateRefresh() {
        onRefreshComplete();
    }

    private void onRefreshComplete() {
        LoaderManager.getInstance(this).getLoader(0).forceLoad();
    }


    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The item ids are the CM_ constants that onContextItemSelected compares against.
        menu.add(0, CM_ADD_ID, 0, getResources().getString(R.string.new_target));

        menu.add(0, CM_DELETE_ID, 0, getResources().getString(R.string.clear_table));
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == CM_ADD_ID) {
            // acmi.id is the adapter's row id for the long-pressed row, whether or not that row is
            // the flagged one.
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Intent in = new Intent(getActivity(), NewPLfromSeccode.class);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.putExtra("id", String.valueOf(acmi.id));
            getActivity().startActivity(in);
            return true;
        }
        if (item.getItemId() == CM_DELETE_ID) {
            // Empties the whole favorites table, not only the long-pressed row, then reloads the
            // list and drops the selection as a delete does.
            db.clear_table("favorites");
            initiateRefresh();
            db.clear_flags("seccode");
            Constants_app.seccode_fly_update = System.currentTimeMillis();

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume; this takes effect because onStart has already set
        // start_fragment.
        update();

        // Sends a screen view hit named after this class, but only when the database supplies a
        // tracker.
        final Tracker googleTracker = db.getTracker();
        if (googleTracker != null) {
            googleTracker.setScreenName(this.getClass().getSimpleName());
            googleTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // регистрируем контекстное меню
        registerForContextMenu(lv);

        start_fragment = true;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStop() {
        super.onStop();
        // выключаем контекстное меню, не забываем это сделать
        unregisterForContextMenu(lv);
        start_fragment = false;
    }

    @Override
    public void onDestroyView() {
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

    // These methods are for the SearchView
    @Override
    public boolean onQueryTextChange(String newText) {
        // Called when the action bar search text has changed.  Update
        // the search filter and restart the loader.
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
        // Don't do anything if the filter hasn't actually changed.
        if (mCurFilter == null && newFilter == null) {
            return true;
        }
        if (mCurFilter != null && mCurFilter.equals(newFilter)) {
            return true;
        }
        mCurFilter = newFilter;
        // Throws away the current loader and calls onCreateLoader for a new MyCursorLoader.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Don't care about this.
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        long clickTime = System.currentTimeMillis();
        // A second click on the same item within the delta opens a new target
        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA && lastClickId == id) {

            Intent in = new Intent(getActivity(), NewPLfromSeccode.class);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.putExtra("id", String.valueOf(id));
            getActivity().startActivity(in);
        }
        // The click is remembered even when it opened a target. Clicks at 0, 300 and 600 ms on the
        // same row therefore open a target twice, at 300 and again at 600.
        lastClickTime = clickTime;
        lastClickId = id;

        // Flags this row as the selection that the options menu reads back with finde_flag.
        db.item_select("seccode", id);


        // Reloads so the list reflects the new flags.
        LoaderManager.getInstance(this).getLoader(0).forceLoad();


    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The id and bundle are ignored; every loader created here reads db.getFavorites.
        return new MyCursorLoader(getActivity(), db);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> cursorLoader, Cursor cursor) {
        mAdapter.swapCursor(cursor);

        // The list should now be shown.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> cursorLoader) {
        mAdapter.swapCursor(null);
    }

    static class MyCursorLoader extends CursorLoader {

        /**
         * The fragment's already opened DB, shared with the UI thread, because loadInBackground
         * queries it on a worker thread.
         */
        DB db;

        public MyCursorLoader(Context context, DB db) {
            super(context);
            this.db = db;
        }

        @Override
        public Cursor loadInBackground() {
            return db.getFavorites();
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            LOG.d("loader", hashCode() + " onStartLoading");
            // Starts a new background load only if a content change has been reported since the
            // last delivery.
            if (takeContentChanged()) {
                forceLoad();
            }
        }
    }

    private void startservice() {

        // Writes "fragment" = "favorite" before starting the service.
        sPref = getActivity().getSharedPreferences("system", Context.MODE_PRIVATE);
        sPref.edit().putString("fragment", "favorite").apply();
        Intent intent = new Intent(getActivity(), ASTServiceGetSeccodeOne.class);
        getActivity().startService(intent);
    }

    public void fresh_db(String seccode) {
        // Starts ASTServiceGetSeccodeOne only when the lookup below finds no running instance.
        if (!isMyServiceRunning(ASTServiceGetSeccodeOne.class, getActivity())) {
            startservice();
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass, Context c) {
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches running services by fully qualified class name and stops at the first match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                LOG.i(LOG_TAG, "Service already + running");
                return true;
            }
        }
        LOG.i(LOG_TAG, "Service not running");
        return false;
    }

    public void update() {
        update_view();
    }

    private void update_view() {
        // Before onStart or after onStop the call does nothing.
        if (start_fragment) {
            try {
                // Any exception here, such as getLoader(0) returning null before initLoader has
                // run, is printed and otherwise ignored.
                LoaderManager.getInstance(this).getLoader(0).forceLoad();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
