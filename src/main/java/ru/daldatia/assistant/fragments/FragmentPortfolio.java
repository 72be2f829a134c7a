/*
 * Shows the user's trade portfolio as a list whose cursor comes from DB.getTrade() through loader
 * 0, and lets the user select, edit and delete positions, create targets from them and open
 * search. onActivityCreated opens the DB, builds the adapter and starts the loader. Every row
 * click marks the row via db.item_select and forces a reload, and a quick second click on the same
 * row opens EditTrade. The chosen trade id is shared with other screens through the "system"
 * preferences key "item_id". Deleting removes the row locally, starts ASTServiceGetTradeOne, then
 * posts the deletion in PostDataAsyncTask, whose completion reloads the list; every forceLoad here
 * relies on loader 0 already existing.
 */
package ru.daldatia.assistant.fragments;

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
import ru.daldatia.assistant.pl.EditTrade;
import ru.daldatia.assistant.pl.NewPL_Trade_fromPortfolio;
import ru.daldatia.assistant.pl.NewPLfromSeccode;
import ru.daldatia.assistant.service.ASTServiceGetTradeOne;
import ru.daldatia.assistant.utils.LOG;

public class FragmentPortfolio extends ListFragment  implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Ids compared against MenuItem.getItemId() in onContextItemSelected.
     */
    private static final int CM_ADD_ID = 60;
    private static final int CM_SHOW_CHART = 66;
    private static final int CM_ADD_PL_TRD_ID = 65;
    private static final int CM_DELETE_ID = 64;
    AdapterListPortfolio mAdapter; //кастомный адаптер
    /**
     * With lastClickId and DOUBLE_CLICK_TIME_DELTA, a second click on the same row id within 400
     * ms counts as a double click.
     */
    long lastClickTime = 0; //двойноой клик
    long lastClickId = 0;
    private static final long DOUBLE_CLICK_TIME_DELTA = 400;//двойноой клик
    /**
     * True between onStart and onStop; update_view reloads only while it is set.
     */
    private boolean start_fragment = false;

    AlertDialog.Builder ad;//вывод диалога
    PostDataAsyncTask mt;//аснихнная загрузка
    SharedPreferences sPref; //настройки
    DB db; //работа с бд
    boolean loginOK;
    ListView lv;

    // If non-null, this is the current filter the user has provided.
    String mCurFilter;
    final String LOG_TAG = "FPortfolio";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so the host calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // The same "system" preferences file is reopened in onContextItemSelected and
        // onListItemClick.
        sPref = getActivity().getSharedPreferences("system",Context.MODE_PRIVATE);
    }

    // Called when the ListFragment's activity is first created.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Blank empty text, so the list shows no message while empty.
        setEmptyText("");
        // работа с бд
        db= new DB(getActivity());
        db.open();
        String[] from = {"operation", "seccode", "price", "comment", "quantity"};
        // Columns map to view ids by position: operation→tvSeccode_trans, seccode→tvSeccode,
        // price→tvPrice, comment→tvFullName, quantity→tvPercent. The cursor is null until
        // onLoadFinished swaps one in.
        mAdapter = new AdapterListPortfolio(getActivity(), R.layout.item_portfolio, null, from, new int[]{R.id.tvSeccode_trans, R.id.tvSeccode, R.id.tvPrice, R.id.tvFullName, R.id.tvPercent});
        // get reference to the ListView
        lv = getListView();
        // assign adapter to ListView

        lv.setAdapter(mAdapter);
        setListAdapter(mAdapter);

        // The progress indicator stays up until onLoadFinished calls setListShown.
        setListShown(false);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        // Written on every activity creation, overwriting any earlier value.
        sPref.edit().putString("favorite", "favorite").apply();
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.menu_portfolio, menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences.Editor editor = sPref.edit();
        // Read and stored under item_id before the switch, so it is written for every menu item,
        // search included. An empty result means no trade to act on, and delete and edit then only
        // show a toast.
        String item_id = db.finde_flag("trade", "_id");
        editor.putString("item_id", item_id).apply();//запомнить выбраный итем
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_portf_del:
                if(!item_id.isEmpty()) {
                    del_port_dialog();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_del_item), Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.action_edit_prtfolio:
                if(!item_id.isEmpty()) {
                    //редактирование позиции
                    Intent intent = new Intent(getActivity(), EditTrade.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_edit_item), Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.action_search_portfolio:
                Intent intent = new Intent(getActivity(), SearchableActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("action", "portfolio");
                getActivity().startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }
    /**
     * Asks for confirmation before deleting; the message is the seccode string returned by
     * db.finde_flag.
     */
    private void del_port_dialog() {
        // формируем сообщение
        String text = getResources().getString(R.string.dialoge_del_portfolio);
        String info = db.finde_flag("trade", "seccode");
        String button_yes = getResources().getString(R.string.yes);
        String button_no = getResources().getString(R.string.no);

        ad = new AlertDialog.Builder(getActivity());
        ad.setTitle(text); // заголовок
        ad.setMessage(info); // сообщение
        ad.setPositiveButton(button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                // The id is read again when the user confirms, not when the dialog is built, so a
                // selection changed meanwhile is the one deleted.
                String item_id = db.finde_flag("trade", "_id");
                //стираем позицию
                del_item(item_id);
            }
        });
        ad.setNegativeButton(button_no, new DialogInterface.OnClickListener() {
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

    /**
     * Order matters: the local row goes first, then the service starts, then the background post
     * runs, and its onPostExecute reloads the list. tradeId must parse as a long; Long.valueOf
     * throws NumberFormatException on empty or non-numeric text.
     */
    public void del_item(String tradeId) {
        db.delRec("trade", Long.valueOf(tradeId));
        initiateRefresh();
        mt = new PostDataAsyncTask();
        mt.execute("del_item", tradeId);
    }
    @SuppressWarnings("ConstantConditions")
    private void initiateRefresh() {
        // Stamps the current time into the shared Constants_app field before the service starts.
        Constants_app.seccode_fly_update = System.currentTimeMillis();
        fresh_db();
    }

    @SuppressWarnings("ConstantConditions")
    private void onRefreshComplete() {
        // перечитываем портфель
        LoaderManager.getInstance(this).getLoader(0).forceLoad();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only these two entries are added to the long-press menu.
        menu.add(0, CM_ADD_ID, 0, getResources().getString(R.string.new_target));
        menu.add(0, CM_ADD_PL_TRD_ID, 0, getResources().getString(R.string.new_target_trade));

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        sPref = getActivity().getSharedPreferences("system",Context.MODE_PRIVATE);
        // acmi.id is the adapter's row id, which for a cursor adapter is the trade's _id column.
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (item.getItemId() == CM_ADD_ID) {
            // Maps the trade id to its seccode_id, passed on as the string extra "id".
            int id_seccode = db.get_id_seccode_trade(acmi.id, "seccode_id");
            Intent intent = new Intent(getActivity(), NewPLfromSeccode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
            intent.putExtra("id", String.valueOf(id_seccode));
            getActivity().startActivity(intent);
            return true;
        }
        if (item.getItemId() == CM_ADD_PL_TRD_ID) {
            int id_seccode = db.get_id_seccode_trade(acmi.id, "seccode_id");
            Intent intent = new Intent(getActivity(), NewPL_Trade_fromPortfolio.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
            intent.putExtra("id", String.valueOf(id_seccode));
            // This screen also gets the trade id, so the new target is tied to that trade.
            intent.putExtra("trade_id", String.valueOf(acmi.id));
            getActivity().startActivity(intent);
            return true;
        }
        if (item.getItemId() == CM_DELETE_ID) {
            //удаление позиции
            del_item( String.valueOf(acmi.id));
            return true;
        }
        if (item.getItemId() == CM_SHOW_CHART) {
            // seccode and section are read through finde_flag and only logged; the chart gets
            // seccode and the row id.
            String seccode = db.finde_flag("seccode", "seccode");
            String section = db.finde_flag("seccode", "section");
            db.finde_flag("seccode", "yahoo");

            LOG.i(LOG_TAG, seccode + " --- " + section + " id:" + acmi.id +":");

            startChartActivity(seccode, String.valueOf(acmi.id), 5);
            return true;
        }

        return super.onContextItemSelected(item);
    }

    //запускает активити с графиком
    public void startChartActivity(String seccode,String id, int period) {
        // Sends symbol and id to ChartActivity, with the period and price extras set to constant
        // values.
        Intent intent = new Intent(getActivity(), ChartActivity.class);
        intent.putExtra("symbol", seccode);
        intent.putExtra("id", id);
        intent.putExtra("period", 0);
        intent.putExtra("price", "1234");
        startActivity(intent);
    }

    /**
     * обновления списка
     */
    @Override
    public void onResume() {
        super.onResume();

        // Each return to the screen restarts ASTServiceGetTradeOne; the list itself is reloaded
        // through update() or the click handlers.
        initiateRefresh();

        // The tracker may be null, in which case no screen view is sent; the hit uses this class's
        // simple name.
        Tracker myTracker = db.getTracker();
        if (myTracker != null) {
            String name = this.getClass().getSimpleName();
            myTracker.setScreenName(name);
            myTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
    @Override
    public void onStart() {
        super.onStart();

        // Registered only while started and unregistered in onStop, matching start_fragment.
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

        unregisterForContextMenu(lv);
        start_fragment = false;
    }
    @Override
    public void onDestroyView(){
        super.onDestroyView();

    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Don't care about this.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Called when the action bar search text has changed.  Update
        // the search filter, and restart the loader to do a new query
        // with this filter.
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
        // Don't do anything if the filter hasn't actually changed.
        // Prevents restarting the loader when restoring state.
        if (mCurFilter == null && newFilter == null) {
            return true;
        }
        if (mCurFilter != null && mCurFilter.equals(newFilter)) {
            return true;
        }
        mCurFilter = newFilter;
        // restartLoader drops loader 0 and onCreateLoader builds a fresh MyCursorLoader.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        super.onListItemClick(l, v, position, id);
        // Example: clicks on id 7 at t=1000 and t=1300 differ by 300 < 400, so EditTrade opens; a
        // click at t=1800 differs by 500 and does not. Because lastClickTime moves each time, a
        // third click at 1600 would open it again.
        long clickTime = System.currentTimeMillis();
        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA && lastClickId == id) {
            //двойное нажатие
            sPref = getActivity().getSharedPreferences("system",Context.MODE_PRIVATE);
            sPref.edit().putString("item_id", String.valueOf(id)).apply();//запомнить выбраный итем
            Intent intent = new Intent(getActivity(), EditTrade.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
            getActivity().startActivity(intent);
        }

        lastClickTime = clickTime;
        lastClickId = id;
        // Every click, single or double, marks the row in the DB and reloads so the list reflects
        // the selection.
        db.item_select("trade", id);
        LoaderManager.getInstance(this).getLoader(0).forceLoad();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created.  This
        // sample only has one Loader, and no arguments, so it is simple.
        return new MyCursorLoader(getActivity(), db);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        mAdapter.swapCursor(data);
        // The list should now be shown.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }

    private void startservice(){
        // запуск сервиса
        Intent intent = new Intent(getActivity(), ASTServiceGetTradeOne.class);
        getActivity().startService(intent);

    }

    /**
     * Only starts the service; reloading happens elsewhere.
     */
    public void fresh_db(){
        startservice();
    }
    /**
     * Public entry for other components to request a reload; does nothing while the fragment is
     * stopped.
     */
    public void update(){
        update_view();

    }

    private void update_view() {
        if(this.start_fragment) {
            //обновления
            try {
                //перечитываем портфель
                LoaderManager.getInstance(this).getLoader(0).forceLoad();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * params[0] names the action and params[1] carries its value. The DB result goes into the
     * fragment's loginOK field and the task always returns null.
     */
    public class PostDataAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected String doInBackground(String... params) {
            try {
                // params[1] is read before the action is checked, so a call with fewer than two
                // params throws here and is caught by the Exception handler below.
                LOG.d(LOG_TAG,"trade:"+params[1]);
                // передача данных
                if (params[0].equals("del_item")) {
                    // The DB posting call runs on the background thread; its boolean result is
                    // kept in loginOK.
                    loginOK = db.post_del_item_portfolio(params[1]);
                }
                // Both list_seccode actions run the same DB call and differ only in their log
                // text.
                if (params[0].equals("list_seccode_first")) {
                    loginOK = db.list_seccode_optimum_new();
                    LOG.d(LOG_TAG,"list_seccode_first");

                }
                if (params[0].equals("list_seccode_second")) {
                    loginOK = db.list_seccode_optimum_new();
                    LOG.d(LOG_TAG,"list_seccode_second");
                }
            } catch (java.lang.NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after the background work. It re-reads the portfolio, unless
            // the fragment has left its screen, and stamps the update time in Constants_app.
            if (isAdded()) onRefreshComplete();
            Constants_app.seccode_fly_update = System.currentTimeMillis();
        }

    }
    /* Список
     */
    static class MyCursorLoader extends CursorLoader {
        DB db;

        public MyCursorLoader(Context context, DB db) {
            super(context);
            this.db = db;
        }
        @Override
        public Cursor loadInBackground() {
            // Runs on a background thread. Because it replaces CursorLoader's own query, no
            // ContentObserver is registered on the cursor, so the list refreshes only through
            // explicit forceLoad calls.
            return db.getTrade();
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Logs the loader's hash code, which tells instances apart after restartLoader.
            LOG.d("loader", hashCode() + " onStartLoading");
            if (takeContentChanged())
                forceLoad();
        }
    }
}
