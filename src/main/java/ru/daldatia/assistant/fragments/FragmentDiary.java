/*
 * Shows the rows of the "trade" table in a list wrapped in a SwipeRefreshLayout and reloads them
 * through loader 0, a MyCursorLoader that calls db.getTrade(). A click marks a row with
 * db.item_select. A double click, a menu item or the context menu writes the chosen record id as
 * "item_id" into the "system" preferences and then starts EditPortfolio or NewPLfromSeccode.
 * Deletion removes the record locally, reloads the list and then posts the deletion in
 * PostDataAsyncTask, which reports failure with a toast. Every getLoader(0).forceLoad() call
 * assumes that onActivityCreated has already run initLoader, and the db must be opened there
 * first.
 */
package ru.daldatia.assistant.fragments;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Timer;
import java.util.TimerTask;

import ru.daldatia.assistant.DB;
import ru.daldatia.assistant.R;
import ru.daldatia.assistant.pl.EditPortfolio;
import ru.daldatia.assistant.pl.NewPLfromSeccode;
import ru.daldatia.assistant.service.ASTServiceGetSeccodeOne;
import ru.daldatia.assistant.utils.LOG;

public class FragmentDiary extends ListFragment
        implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Same ListView as getListView(); it is kept so onStart/onStop can register and unregister the
     * context menu.
     */
    ListView lv;
    AdapterListPortfolio mAdapter;
    /**
     * Opened in onActivityCreated and shared with the loader, the dialogs and the background task.
     */
    DB db;
    AlertDialog.Builder ad;

    /**
     * Menu item id of the only context-menu entry that onCreateContextMenu adds.
     */
    private static final int CM_ADD_ID=70;
    private static final int CM_DELETE_ID=74;

    PostDataAsyncTask mt;
    SharedPreferences sPref;
    private TimerTask reloadTask;
    /**
     * Period in milliseconds for schedule_stock's repeating reload; a value of 0 or less schedules
     * nothing.
     */
    long interval = 2000;
    /**
     * Written by PostDataAsyncTask on its worker thread and read in onPostExecute; false means the
     * last database call failed or threw.
     */
    boolean loginOK;
    /**
     * Current search text, or null when the search box is empty; onQueryTextChange compares
     * against it to avoid needless loader restarts.
     */
    String mCurFilter;
    boolean bMenu;
    private Timer timer;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    // Ловим двойной клик на ListView
    long lastClickTime = 0;
    /**
     * Row id of the previous click; a double click must hit the same id twice.
     */
    long lastClickId = 0;
    private static final long DOUBLE_CLICK_TIME_DELTA = 400;//milliseconds

    boolean freshing=false;

    final String LOG_TAG = "FPortfolio";
    private CountDownTimer timer2;
    /**
     * True between onStart and onStop; update_view reloads only while it is set.
     */
    private boolean start_fragment;


    /*class for SwipeRefreshLayout*/
    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout{

        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        /**
         * Overridden to properly signal when a 'swipe-to-refresh' is possible.
         *
         * @return true if the {@link ListView} is visible and can scroll up.
         */
        @Override
        public boolean canChildScrollUp() {
            final ListView listView = getListView();
            if (listView.getVisibility() == View.VISIBLE) {
                // Returning false lets SwipeRefreshLayout take the downward drag as a refresh
                // gesture.
                return canListViewScrollUp(listView);
            } else {
                return false;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View listFragmentView = super.onCreateView(inflater, container, savedInstanceState);
        // Now create a SwipeRefreshLayout to wrap the fragment's content view
        mSwipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());

        // Add the list fragment's content view to the SwipeRefreshLayout, making sure that it fills
        // the SwipeRefreshLayout
        mSwipeRefreshLayout.addView(listFragmentView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Make sure that the SwipeRefreshLayout will fill the fragment
        mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return mSwipeRefreshLayout;
    }
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener onRefreshListener) {
        mSwipeRefreshLayout.setOnRefreshListener(onRefreshListener);
    }

    /**
     * @return Whether the SwipeRefreshLayout is currently refreshing or not.
     */
    public boolean isRefreshing() {
        return mSwipeRefreshLayout.isRefreshing();
    }

    /**
     * Set whether the SwipeRefreshLayout should be displaying
     * that it is refreshing or not.
     */
    public void setRefreshing(boolean refreshing) {
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }
    /**
     * Set the color scheme of the SwipeRefreshLayout
     */
    public void setColorScheme(int colorRes1, int colorRes2,
                               int colorRes3, int colorRes4) {
        mSwipeRefreshLayout.setColorScheme(colorRes1, colorRes2, colorRes3, colorRes4);
    }

    /**
     * @return The SwipeRefreshLayout being used by this fragment.
     */
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    /**
     * True when the list is scrolled away from its top. For example, with first visible position
     * 0, a first child top of -10 and top padding 0, the first row is partly hidden, so the result
     * is true. An empty list gives false.
     */
    private static boolean canListViewScrollUp(ListView listView) {

        return listView.getChildCount() > 0 &&
                (listView.getFirstVisiblePosition() > 0 ||
                        listView.getChildAt(0).getTop() < listView.getPaddingTop());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requests the options menu so that onCreateOptionsMenu and onOptionsItemSelected are
        // called for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Give some text to display if there is no data.  In a real
        // application this would come from a resource.
        setEmptyText("");
        db = new DB(getActivity());
        db.open();

        // Create an empty adapter we will use to display the loaded data.
        String[] from = new String[] { "operation", "seccode", "price", "comment", "quantity"};
        // Pairs element by element with from: "operation" goes to tvSeccode_trans, "seccode" to
        // tvSeccode, "price" to tvPrice, "comment" to tvFullName and "quantity" to tvPercent.
        int[] to = new int[] { R.id.tvSeccode_trans, R.id.tvSeccode, R.id.tvPrice, R.id.tvFullName, R.id.tvPercent };
        // The adapter starts with no cursor; onLoadFinished swaps one in.
        mAdapter = new AdapterListPortfolio(getActivity(), R.layout.item_portfolio,
                null, from, to);
        lv= getListView();
        lv.setAdapter(mAdapter);

        setListAdapter(mAdapter);

        // Start out with a progress indicator.
        setListShown(false);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        LoaderManager.getInstance(this).initLoader(0, null, this);

        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LOG.i(LOG_TAG,"onRefresh called from SwipeRefreshLayout");
                initiateRefresh();
            }
        });

        LOG.d(LOG_TAG, "onActivityCreated");

        sPref = getActivity().getSharedPreferences("system",Context.MODE_PRIVATE);
        // Writes "diary" under "favorite" in the "system" preferences each time the fragment's
        // activity is created.
        sPref.edit().putString("favorite", "diary").apply();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items added by others before inflating this fragment's menu, so the menu contains
        // only menu_portfolio.
        menu.clear();
        inflater.inflate(R.menu.menu_portfolio, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The selected record's id is looked up and stored as "item_id" before the switch, so it
        // is written for every item, including those passed on to super.
        sPref = getActivity().getSharedPreferences("system",Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        // возвращаем ид записи  из базы
        String idc=db.finde_flag("trade", "_id");
        ed.putString("item_id", idc).apply();
        switch (item.getItemId()) {

            // startActivity returns at once, so this reload runs before the editor closes, not
            // after it.
            case R.id.action_edit_prtfolio:
                if (!idc.isEmpty()) {
                    startActivity(new Intent(getActivity(), EditPortfolio.class));
                    LOG.d(LOG_TAG,"click down id:"+idc);
                    // обновляем список
                    LoaderManager.getInstance(this).getLoader(0).forceLoad();
                } else Toast.makeText(getActivity(), getResources().getString(R.string.toast_sort_target), Toast.LENGTH_LONG).show();
                return true;
            case R.id.action_new_fav_target:
                if (!idc.isEmpty()) {

                    ed.putString("item_id", idc).apply();
                    Intent intent_edit = new Intent(getActivity(), NewPLfromSeccode.class);
                    // The id is passed both as an extra and through "item_id" in preferences.
                    intent_edit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent_edit.putExtra("id", idc);
                    getActivity().startActivity(intent_edit);
                } else Toast.makeText(getActivity(), getResources().getString(R.string.toast_add_target), Toast.LENGTH_LONG).show();
                return true;
            case R.id.action_portf_del:
                if (!idc.isEmpty()) {
                    del_port_dialog();
                } else Toast.makeText(getActivity(), getResources().getString(R.string.toast_del_item), Toast.LENGTH_LONG).show();
                return true;
            case R.id.action_search:
                // если ничего не выбрали показываем подсказки
                if (idc.isEmpty()) Toast.makeText(getActivity(), getResources().getString(R.string.toast_sort_target), Toast.LENGTH_LONG).show();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation before deleting the selected record and shows its seccode as the
     * message.
     */
    private void del_port_dialog() { // диалог подтверждения

        String del_string=getResources().getString(R.string.dialoge_del_favorite);
        String seccode=db.finde_flag("trade", "seccode");
        String yes=getResources().getString(R.string.yes);
        String no=getResources().getString(R.string.no);

        ad = new AlertDialog.Builder(getActivity());
        ad.setTitle(del_string);
        ad.setMessage(seccode);
        ad.setPositiveButton(yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int arg1) {
                // The id is read again when "yes" is pressed rather than captured when the dialog
                // opens, so it reflects the selection at that moment.
                String idc=db.finde_flag("trade", "_id");

                del_item(idc);
            }
        });
        ad.setNegativeButton(no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int arg1) {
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
     * idc must be a numeric string, because Long.valueOf throws on an empty or non-numeric value;
     * callers check for empty first. The local row is removed and the list reloaded before the
     * server deletion starts in the background.
     */
    public void del_item(String idc) {
        db.delRec("trade", Long.valueOf(idc));
        initiateRefresh();
        // удаление позиции в фоне
        mt = new PostDataAsyncTask();
        // execute it
        mt.execute("del_item", idc);
    }

    /**
     * The spinner is shown and hidden again within this same call; the reload itself continues
     * asynchronously in the loader.
     */
    private void initiateRefresh() {
        setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        LOG.i(LOG_TAG,"initiateRefresh");
        setRefreshing(true);
        onRefreshComplete();
    }

    private void onRefreshComplete() {
        LOG.i(LOG_TAG,"onRefreshComplete");
        // обновляем
        LoaderManager.getInstance(this).getLoader(0).forceLoad();
        // Hide the progress bar
        setRefreshing(false);
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, CM_ADD_ID, 0, getResources().getString(R.string.new_target));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        sPref = getActivity().getSharedPreferences("system",Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();

        if (item.getItemId() == CM_ADD_ID) {
            // acmi.id is the row id that the cursor adapter reports for the long-pressed row,
            // which is the record's _id.
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            ed.putString("item_id", String.valueOf(acmi.id)).apply();
            Intent intent = new Intent(getActivity(), EditPortfolio.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);

            return true;
        }

        if (item.getItemId() == CM_DELETE_ID) {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            // удаляем запись
            del_item(String.valueOf(acmi.id));

            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        LOG.d(LOG_TAG, "onResume");

        // Send a screen view.
        Tracker t = db.getTracker();
        if(t!=null){
            t.setScreenName(this.getClass().getSimpleName());
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so long-press menus work only while
        // the fragment is started.
        registerForContextMenu(lv);
        start_fragment=true;

        LOG.d(LOG_TAG,"onStart");
    }


    @Override
    public void onPause() {
        super.onPause();
        LOG.d(LOG_TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterForContextMenu(lv);
        start_fragment=false;
        LOG.d(LOG_TAG, "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        sPref = getActivity().getSharedPreferences("system",Context.MODE_PRIVATE);
        sPref.edit();

        LOG.d(LOG_TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LOG.d(LOG_TAG, "onDestroy");

    }

    @Override
    public void onDetach() {
        super.onDetach();
        LOG.d(LOG_TAG, "onDetach");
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
        // restartLoader discards loader 0 and builds a new one through onCreateLoader.
        mCurFilter = newFilter;
        LoaderManager.getInstance(this).restartLoader(0, null, this);
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Two clicks count as a double click when they land on the same row within
        // DOUBLE_CLICK_TIME_DELTA. For example, clicks on id 5 at 1000 ms and then at 1300 ms give
        // a delta of 300, which is below 400, so the editor opens. Because lastClickTime starts at
        // 0, the first click never qualifies.
        long clickTime = System.currentTimeMillis();
        long clickTimeDelta = clickTime - lastClickTime;



        if (clickTimeDelta < DOUBLE_CLICK_TIME_DELTA && lastClickId == id) {
            LOG.d(LOG_TAG,"double_click");
            sPref = getActivity().getSharedPreferences("system",Context.MODE_PRIVATE);
            sPref.edit().putString("item_id", String.valueOf(id)).apply();
            Intent intent = new Intent(getActivity(), EditPortfolio.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);

        }

        // Updated on every click, including the one that opened the editor, so a third quick click
        // on the same row opens it again.
        lastClickTime = clickTime;
        lastClickId=id;
        // Every click marks the row in the database and reloads, so the new cursor carries the
        // selection that the menu actions read through finde_flag.
        db.item_select("trade", id);

        // обновляем список
        LoaderManager.getInstance(this).getLoader(0).forceLoad();
    }

    @Override

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // id and args are ignored; every loader this fragment creates reads all trades from the
        // shared db.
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

    void  schedule_stock(){
        //чтение настроек
        sPref = getActivity().getSharedPreferences("system",Context.MODE_PRIVATE);

        // Cancels the previous task so that at most one periodic reload is scheduled at a time.
        if (reloadTask != null) {
            reloadTask.cancel();
        }

        if (interval > 0) {
            reloadTask = new TimerTask() {
                public void run() {

                    LoaderManager.getInstance(getActivity()).getLoader(0).forceLoad();
                }
            };

            // The first reload runs after 500 ms and then repeats every interval ms on the Timer's
            // thread.
            timer.schedule(reloadTask, 500, interval);
        }
    }

    /**
     * Static, so it holds no reference to the fragment; it reaches data only through the DB passed
     * in.
     */
    static class MyCursorLoader extends CursorLoader {

        DB db;

        public MyCursorLoader(Context context, DB db) {
            super(context);
            this.db = db;
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on the loader's background thread, so db.getTrade() must be callable off the
            // main thread.
            return db.getTrade();
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();

            LOG.d("loader", hashCode()+" onStartLoading");
            // Reloads if a content change was reported while the loader was stopped.
            if(takeContentChanged()) {
                forceLoad();
            }
        }
    }

    /**
     * Checks the running services and calls startservice only when ASTServiceGetSeccodeOne is not
     * among them.
     */
    public void fresh_db(String trade) {
        if (!isMyServiceRunning(ASTServiceGetSeccodeOne.class, getActivity())) {
            startservice();
        }
    }

    /// фоновые операции с базой
    public class PostDataAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Reset first so that a thrown exception or an unmatched action counts as a failure.
            loginOK = false;
            try {
                // params[1] is read before the action is checked, so every call must pass two
                // arguments.
                LOG.d(LOG_TAG,"trade:"+params[1]);
                if(params[0].equals("del_item")) {
                    loginOK = db.post_del_item_portfolio(params[1]);

                }

                if(params[0].equals("list_seccode_first")) {
                    loginOK = db.list_seccode_optimum_new();
                    LOG.d(LOG_TAG,"list_seccode_first");

                }
                if(params[0].equals("list_seccode_second")) {
                    loginOK = db.list_seccode_optimum_new();
                    LOG.d(LOG_TAG,"list_seccode_second");

                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is always null. The reload in onPostExecute runs whether the database
            // call succeeded or failed; a failure also shows a toast.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Stops here if the fragment was detached while the task ran, because getResources and
            // the loader need an attached fragment.
            if (!isAdded()) return;
            if (!loginOK) Toast.makeText(getActivity(), getResources().getString(R.string.server_NotConnect), Toast.LENGTH_SHORT).show();
            onRefreshComplete();
        }
    }

    private void startservice() {
    }

    private boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; the match is on the fully qualified
        // class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                LOG.i(LOG_TAG,"Service already running");
                return true;
            }
        }
        LOG.i(LOG_TAG,"Service not running");
        return false;
    }

    /* обновляет список, если фрагмент запущен */
    public void update() {
        update_view();
    }

    private void update_view() {
        // Reloads only while the fragment is started; otherwise the call does nothing.
        if (start_fragment) LoaderManager.getInstance(this).getLoader(0).forceLoad();
    }
}
