/*
 * Provides an instrument search screen where each edit of the query box either reuses a cached
 * result, clears the list for queries under two characters, or starts a background lookup through
 * the Yahoo helper. The lookup runs in FetchResultsAsyncTask, which returns either a
 * SearchItemList or the Exception it caught. processResults caches successful lists by query text
 * and displays a result only if it came from the newest task in fCurrentTask. Tapping a result
 * either opens the trade screen directly (when launched with action "portfolio") or opens a
 * context menu for targets, favorites, portfolio and charts. The DB is opened in onCreate and
 * closed in onDestroy.
 */
package ru.daldatia.assistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import ru.daldatia.assistant.adapters.SearchAdapter;
import ru.daldatia.assistant.globals.Constants;
import ru.daldatia.assistant.globals.Constants_app;
import ru.daldatia.assistant.models.SearchItem;
import ru.daldatia.assistant.models.SearchItemList;
import ru.daldatia.assistant.pl.AddNewTrade;
import ru.daldatia.assistant.pl.NewPLfromSeccode;
import ru.daldatia.assistant.utils.LOG;
import ru.daldatia.assistant.utils.Yahoo;

public class SearchableActivity extends Activity implements Constants{
	DB db;
	public String action = "";
	SharedPreferences sPref;
	Tracker tracker;
	final String LOG_TAG = "SearchActivity";
	public String locale;
	private EditText fQueryEditText;
	private TextView fEmptyTextView;
	private RelativeLayout fEmptyLayout;
	private ListView fResultsListView;
	private CountDownTimer fTimer;
	private FetchResultsAsyncTask fCurrentTask;
	/**
	 * Keyed by the exact query text, so "ab" and "AB" are separate entries. Only successful
	 * responses are stored, so a query that failed is fetched again the next time it is typed.
	 * Entries are never removed while the activity lives.
	 */
	private final HashMap<String, SearchItemList> fSearchCache = new HashMap<String, SearchItemList>();
	/**
	 * Menu item ids added in onCreateContextMenu and matched in onContextItemSelected, so each id
	 * must stay distinct.
	 */
	private static final int CM_ADD_ID = 70;
	private static final int CM_ADD_FAVORITE = 71;
	private static final int CM_SHOW_CHART = 72;
	private static final int CM_ADD_PORTFOLIO = 73;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the theme name that SlideActivityMaterial stores in Constants_app.theme; any
		// unknown value falls back to the grey style, the same as "dark". This runs before
		// setContentView so the layout inflates with the chosen style.
		switch(Constants_app.theme) {
			case "dark":
				setTheme(R.style.AppThemeDrawerGrey);
				break;
			case "black":
				setTheme(R.style.AppThemeDrawerBlack);
				break;
			case "light":
				setTheme(R.style.AppThemeDrawer);
				break;
			default:
				setTheme(R.style.AppThemeDrawerGrey);
		}
        db = new DB(this);
        db.open();
        // The locale is kept in a field because the background search reads it on another thread.
        locale = db.get_locale();
		tracker = db.getTracker();
		if (tracker != null){
			tracker.setScreenName(getClass().getSimpleName());
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
        setContentView(R.layout.searchable_activity);

            // With no extras, or extras without "action", action is "" and item clicks open the
            // context menu.
            Bundle arguments = getIntent().getExtras();
            if (arguments != null) {
                action = arguments.getString("action", "");
            }
		LOG.v(LOG_TAG,"ation -=-=-=-=-=-=-="+action);


		fQueryEditText = findViewById(R.id.queryEditText);
		fQueryEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after){
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every change with the whole current text, so typing "abc" can start up
				// to two fetches ("ab", then "abc"), and the second cancels the first.
				doSearch(s.toString());
			}
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		fEmptyTextView = findViewById(R.id.emptyTextView);
		fEmptyLayout = findViewById(R.id.emptyListLayout);
		fResultsListView = findViewById(R.id.resultsListView);
		fResultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In "portfolio" mode a tap skips the menu, opens the trade screen for that row's
				// id and closes the search.
				if(action.equals("portfolio")) {
					SearchItem item = (SearchItem) ((SearchAdapter) fResultsListView.getAdapter()).getItem(position);
					start_new_trade(String.valueOf(item.id));
					finish();
				}else {
					openContextMenu(view);
				}
			}
		});
		fResultsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				LOG.d(LOG_TAG, "...on long click close context menu...");
				if(action.equals("portfolio")) {
					SearchItem item = (SearchItem) ((SearchAdapter) fResultsListView.getAdapter()).getItem(position);
					start_new_trade(String.valueOf(item.id));
					finish();
				}else {
					closeContextMenu();
				}
				// Returning false leaves the long press unhandled, so the list still shows the
				// context menu registered below.
				return false;
			}
		});

		// Needed so that openContextMenu on a row and a long press build the menu in
		// onCreateContextMenu and deliver AdapterContextMenuInfo to onContextItemSelected.
		registerForContextMenu(fResultsListView);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		db.close();
	}
	public void start_new_trade(String id_){
		Intent intent = new Intent(SearchableActivity.this, AddNewTrade.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("id", id_);
		startActivity(intent);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
			menu.add(0, CM_ADD_ID, 0, getResources().getString(R.string.new_target));
			menu.add(0, CM_ADD_FAVORITE, 0, getResources().getString(R.string.add_favorites));
			menu.add(0, CM_ADD_PORTFOLIO, 0, getResources().getString(R.string.add_portfolio));
			menu.add(0, CM_SHOW_CHART, 0, getResources().getString(R.string.show_chart));
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info carries the pressed row's position, and each case looks the item up in the
		// adapter currently set on the list.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		sPref = getSharedPreferences("system", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		switch (item.getItemId()) {
			case CM_ADD_ID:
				acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				SearchItem smi = (SearchItem) ((SearchAdapter) fResultsListView.getAdapter()).getItem(acmi.position);
			    Intent intent = new Intent(SearchableActivity.this, NewPLfromSeccode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("id", String.valueOf(smi.id));
				startActivity(intent);

			return true;
			case CM_ADD_FAVORITE:
				acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				SearchItem smi_ = (SearchItem) ((SearchAdapter) fResultsListView.getAdapter()).getItem(acmi.position);
				// The id is written to the "system" preferences before the duplicate check, so it
				// is saved even when the item is already a favorite.
				ed.putString("item_id",smi_.id).apply();
				// Duplicates are detected by seccode_trans in the favorites table; an empty lookup
				// result means the item is not yet saved.
				if (db.finde_id_str("favorites", "seccode_trans", smi_.seccode_trans).isEmpty()) {
					LOG.i("chart", "finde_flag seccode = " + db.finde_flag("seccode", "_id"));
					db.add_fav_item(Long.parseLong(smi_.id));
					Toast.makeText(SearchableActivity.this, getResources().getString(R.string.favorite_added), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(SearchableActivity.this, getResources().getString(R.string.already_favorite), Toast.LENGTH_LONG).show();
				}
				// Records when the favorites changed in the shared Constants_app field, for code
				// that compares this timestamp.
				Constants_app.seccode_fly_update = System.currentTimeMillis();
			return true;
			case CM_SHOW_CHART:
				acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				smi_ = (SearchItem) ((SearchAdapter) fResultsListView.getAdapter()).getItem(acmi.position);
				startChartActivity(smi_.seccode,smi_.id,0);
				LOG.d("chart", "acmi.id " + smi_.id + " acmi.position " + smi_.seccode);
			return true;
			case CM_ADD_PORTFOLIO:
				acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				SearchItem tradeItem = (SearchItem) ((SearchAdapter) fResultsListView.getAdapter()).getItem(acmi.position);

				intent = new Intent(SearchableActivity.this, AddNewTrade.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("id", String.valueOf(tradeItem.id));
				startActivity(intent);

			return true;
		}

		return super.onContextItemSelected(item);
	}


	/**
	 * A cache hit is shown at once, even for a short query. Otherwise, "a" (length 1) clears the
	 * list without any network call, while "ab" starts a fetch.
	 */
	public void doSearch(String query) {

		SearchItemList cache = fSearchCache.get(query);
		if (cache != null) {
			showResults(cache, null);
		} else {
			if (query.length() < 2) {
				showResults(null, null);
			} else {
				fetchResults(query);
			}
		}
	}

	public void fetchResults(String query) {
		// cancel(true) may interrupt the running lookup, and AsyncTask then skips onPostExecute
		// for it, so a stale task normally never reaches processResults.
		if (fCurrentTask != null) {
			fCurrentTask.cancel(true);
		}
		// 10000 is the HTTP timeout in milliseconds handed to this task's own Yahoo client.
		fCurrentTask = new FetchResultsAsyncTask(query, 10000);
		fCurrentTask.execute();

	}
	/**
	 * The result is either the caught Exception or a SearchItemList; only the latter is cached.
	 * Every finished task is cached, even when it is no longer the current one.
	 */
	public void processResults(FetchResultsAsyncTask task, Object result) {
		Exception exception;
		SearchItemList response = null;

		if (result instanceof Exception) {
			exception = (Exception) result;
		} else {
			exception = null;
			response = (SearchItemList) result;
			fSearchCache.put(task.getQuery(), response);
		}

		// Рассматриваем результаты выполнения только последнего запроса
		if (fCurrentTask == task) {
			showResults(response, exception);
		}
	}

	public void showResults(SearchItemList results, Exception exception) {
		// A null list and an empty list are treated the same: the list is hidden, the empty layout
		// is shown, and the adapter is dropped so that stale rows cannot be clicked.
		if ((results == null) || results.size() == 0) {
			fResultsListView.setVisibility(View.GONE);
			fEmptyLayout.setVisibility(View.VISIBLE);
			fResultsListView.setAdapter(null);

			if (exception != null) {
				fEmptyTextView.setText(getString(R.string.nothing_found));
			} else {
				fEmptyTextView.setText(getString(R.string.nothing_found));
			}
		}else {
			fResultsListView.setVisibility(View.VISIBLE);
			fEmptyLayout.setVisibility(View.GONE);
			// A new adapter is built for every result set instead of updating the old one.
			fResultsListView.setAdapter(new SearchAdapter(this, results));
		}
	}

	/**
	 * Opens the chart for the symbol and id with period 0; the extras are the keys ChartActivity
	 * receives.
	 */
	public void startChartActivity(String seccode, String id,int price){
			Intent intent = new Intent(SearchableActivity.this, ChartActivity.class);
			intent.putExtra("symbol", seccode);
			intent.putExtra("id",id);
			intent.putExtra("period", 0);
			intent.putExtra("price", "1234");
			startActivity(intent);
	}
	/**
	 * Performs the same seccode_trans duplicate check as the CM_ADD_FAVORITE case, but without
	 * writing item_id or the update timestamp.
	 */
	public void add_favorites(String seccode,String seccode_trans,String id){
		if (db.finde_id_str("favorites", "seccode_trans", seccode_trans).isEmpty()) {
			db.add_fav_item(Long.parseLong(id));
			Toast.makeText(SearchableActivity.this, getResources().getString(R.string.favorite_added), Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(SearchableActivity.this, getResources().getString(R.string.already_favorite), Toast.LENGTH_LONG).show();
		}
	}
    /**
     * Inner, non-static task: it reads the outer locale in the background and reports back through
     * the outer processResults.
     */
    public class FetchResultsAsyncTask extends AsyncTask<Void, Void, Object> {

		public String fQuery;
		private final Yahoo fYahoo = new Yahoo();

		public FetchResultsAsyncTask(String query, int timeout) {
			fQuery = query;
			// Each task builds its own Yahoo instance, so the timeout is set per request before
			// execute.
			fYahoo.getJSONParser().getHttpClient().setTimeout(timeout);
		}

		public String getQuery() {
			return fQuery;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Void... voids) {
			Object result;
			try {
				org.json.JSONArray response = fYahoo.search(fQuery,locale);
				result = SearchItemList.parse(response);

			} catch (Exception e) {
				result = e;

			}
			return result;
		}
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, so processResults can touch the views and the
			// cache without locking.
			processResults(this,result);
		}
	}
}
