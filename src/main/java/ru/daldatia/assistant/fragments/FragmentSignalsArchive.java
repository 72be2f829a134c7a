package ru.daldatia.assistant.fragments;

import android.content.Context;
import android.content.DialogInterface;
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

import ru.daldatia.assistant.DB;
import ru.daldatia.assistant.R;
import ru.daldatia.assistant.utils.LOG;

/**
 * List fragment over the archived signals table; loads rows through a single loader with id 0 and
 * mirrors deletions to the server in background tasks.
 */
public class FragmentSignalsArchive extends ListFragment implements SearchView.OnQueryTextListener,  LoaderManager.LoaderCallbacks<Cursor> {


	
	
	// This is the Adapter being used to display the list's data.
    AdapterListSignals mAdapter;
    ListView lv;
    DB db;
    AlertDialog.Builder ad;
    PostDataAsyncTask mt;
    
    final String LOG_TAG = "myLogs";
    boolean loginOK;
    
    // If non-null, this is the current filter the user has provided.
    String mCurFilter;
    
    private static final int CM_DELETE_ID = 21;
    private static final int CM_DEL_ALL_ID = 22;
    private boolean start_fragment = false;

    // ######################################################  Create
    
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setEmptyText("");

        // We have a menu item to show in action bar.
        setHasOptionsMenu(true);
        
        
     // Initialize instance of database manager class to gain data from this
        // database.
        db = new DB(getActivity());
        db.open();
        // Starts the background refresh of the archive before the adapter and loader exist; the
        // loader reads the local table independently.
        fresh_db();

        // Define the "columns" from the Cursor to be displayed in the
        // ListView: the read flag, the date and the message.
		String[] columns = new String[] { "readed", "normal_date", "message"};

        // Define the XML layout view that corresponds to a single row/view in
        // the ListView and the view within that row/view identified by newly
        // created columns.
        int[] rowViewIds = new int[] { R.id.tvNew, R.id.tvText2, R.id.tvText3 };

        // Layout to show in each item of the list.
        int rowLayout =  R.layout.item_signals;
        // The cursor starts null; the loader supplies it in onLoadFinished.
        mAdapter = new AdapterListSignals(getActivity(), rowLayout, null, columns, rowViewIds);
        
		// Attach the adapter to the ListView
        lv = getListView();
        lv.setAdapter(mAdapter);

        // Set the adapter of the list fragment.
        setListAdapter(mAdapter);

        
        // Start out with a progress indicator.
        setListShown(false);

        // initialize loader
        LoaderManager.getInstance(this).initLoader(0, null, this);
        
        // Attach the context menu to the ListView.
        registerForContextMenu(lv);
        
	}

    
    
	// ######################################################  OnCreate
    
	@Override
	public void onCreate(Bundle savedInstanceState) {

        setHasOptionsMenu(true);

		super.onCreate(savedInstanceState);
	}

	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu. This adds items to the action bar if it is present.
        menu.clear();
        inflater.inflate(R.menu.menu_arch, menu);
    }

	
    
    // ######################################################## Select Item Menu
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// An empty result means no archived signal is currently flagged, so the delete action only
		// shows a toast.
		String id_signal = db.finde_flag("signal_arch", "_id");

        int item_id = item.getItemId();
        if (item_id == R.id.action_del_arch) {
            if (!id_signal.isEmpty()) {
                del_item_dialog();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.toast_del_signal), Toast.LENGTH_LONG).show();
			}
			return true;
        } else {
            return super.onOptionsItemSelected(item);
		}
      
	}
	
	
	
    private void del_item_dialog(){
    	String mes = getResources().getString(R.string.dialoge_del_from_arch);
    	String item = db.finde_flag("signal_arch", "message");
    	String yes = getResources().getString(R.string.yes);
    	String no = getResources().getString(R.string.no);
    	
    	ad =  new AlertDialog.Builder(getActivity());
        ad.setTitle(mes); 
        ad.setMessage(item); 
        ad.setPositiveButton(yes, new DialogInterface.OnClickListener() { 
          public void onClick(DialogInterface dialog, int arg1) {
              // The id is read again at click time rather than captured, so it reflects the
              // flagged row when the user confirms.
              String id_signal = db.finde_flag("signal_arch", "_id");
              del_item(id_signal);
          }
        });
        ad.setNegativeButton(no, new DialogInterface.OnClickListener() { 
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
	

    
    // ###################################################### Create Context Menu
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        menu.add(0, CM_DELETE_ID, 0, getResources().getString(R.string.del_record));
        menu.add(0, CM_DEL_ALL_ID, 0, getResources().getString(R.string.del_all_record));
    }
    
    
    // ##################################################### Context Menu    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
		// Case statement on the menu item resource identifier.
    	
    	 if (item.getItemId() == CM_DELETE_ID) {
			
    		// Get the id of the record to delete.
        	AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The adapter's row id is the table's _id column, so it can be passed straight to the
            // delete.
            String record_id = String.valueOf(acmi.id);
            
            // Delete the record.
            del_item(record_id);
			
             return true;
             
		} else if (item.getItemId() == CM_DEL_ALL_ID) {
			 del_all_item();
			 return true;
		}
		
		return super.onContextItemSelected(item);
	}

	
    // ###################################################### Update View
    public void update(){
        update_view();
    }

    /**
     * Forcing a load is skipped between onStop and onStart; any failure, such as a missing loader,
     * is only logged.
     */
    private void update_view(){
    	if(start_fragment) {
			try {
				// getLoader returns null if initLoader has not run yet, which the catch absorbs.
				LoaderManager.getInstance(this).getLoader(0).forceLoad();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    
	@Override
	public void onResume() {
		super.onResume();

        Tracker tracker = db.getTracker();
		if (tracker != null) {
			tracker.setScreenName(getClass().getSimpleName());
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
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
		start_fragment = false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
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

	
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    public boolean onQueryTextChange(String newText) {
        // Called when the search text has changed.  Update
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
        // The filter is stored but MyCursorLoader never reads it, so a restart reloads the full
        // list.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
        return true;
    }
    
    
	// ############################################### OnItemClick    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	
    	// Marks the tapped row in the table, then reloads so the read flag and selection show.
    	db.item_select("signal_arch", id);

        // Unlike update_view this is unguarded, so it assumes the loader with id 0 exists.
        LoaderManager.getInstance(this).getLoader(0).forceLoad();
    	
    }

	
	// ##########################################################  LOADER
	
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created.  There is
        // only one Loader with no arguments.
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
	

    static class MyCursorLoader extends CursorLoader {

        DB db;

        public MyCursorLoader(Context context, DB mdb) {
            super(context);
            db = mdb;
        }

        @Override
        public Cursor loadInBackground() {
            // Queries run on the loader's worker thread using the DB instance shared with the
            // fragment.
            return db.getAllSignals("signal_arch");
        }

        /**
         * Handles a request to start the Loader.
         */

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// Reloads on start only if content changed while stopped; otherwise the cached cursor
			// is kept.
			if (takeContentChanged())
	            forceLoad();
			
		}  
		
	}
    
    
    
    
    // ########################################################## Fresh
    
	private void fresh_db(){
		
		mt = new PostDataAsyncTask();	
		mt.execute("list_signals", "icq,email");
				
	}
	
    
    /**
     * Deletes locally first so the list updates at once, then sends the delete to the server;
     * Long.valueOf throws on a non-numeric id.
     */
    private void del_item(String _id){
    	
    	// for android
    	db.delRec("signal_arch", Long.valueOf(_id));
		
		// for DB
		mt = new PostDataAsyncTask();
		mt.execute("del_item_signals_arch", _id);
    }
    
    
    
    private void del_all_item(){
    	
    	// for android
    	db.delAllRec("signal_arch");
		
		// for DB
    	mt = new PostDataAsyncTask();
		mt.execute("del_all_item_signals_arch");
    }
    
    
	// ##########################################################  POST Signals and Fresh DB
		
    
	private class PostDataAsyncTask extends AsyncTask<String, Void, String> {

		
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();

			LOG.d(LOG_TAG, "freshed db 2");

	    }
		
	    
	    /**
	     * param[0] selects the action; only del_item_signals_arch reads param[1]. An unknown
	     * action does nothing, and the result is always null.
	     */
	    protected String doInBackground(String... param) {
	    	try {
				
	    		// loginOK keeps the result of whichever request ran last.
	    		if (param[0].equals("list_signals")){
	    			loginOK = db.list_signals_arch();
	    		}

	    		if (param[0].equals("del_item_signals_arch")){
	    			loginOK = db.post_del_item_signals_arch(param[1]);
	    		}
	    		
	    		if (param[0].equals("del_all_item_signals_arch")){
	    			loginOK = db.post_del_all_item_signals_arch();
	    		}
	    		
	        } catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
	        
	        return null;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	// Shows what the sync or a delete left in the local table.
	    	update_view();
	    }
	}
    
	
    
    
}
