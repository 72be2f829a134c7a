package ru.daldatia.assistant.fragments;

import android.annotation.SuppressLint;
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
import ru.daldatia.assistant.globals.Constants_app;
import ru.daldatia.assistant.pl.DuplePL;
import ru.daldatia.assistant.pl.EditPL;
import ru.daldatia.assistant.utils.LOG;

/**
 * List screen for price levels stored in table "pl". One loader (id 0) feeds the list. Menu and
 * click actions write the chosen row id under "item_id" in the "system" preferences before
 * starting EditPL or DuplePL.
 */
public class FragmentPriceLevel extends ListFragment implements	SearchView.OnQueryTextListener,LoaderManager.LoaderCallbacks<Cursor> 
{
	ListView listView;
	AdapterListPriceLevel mAdapter;
	
	 /**
	  * A double click is two clicks on the same row id less than 400 ms apart. For example, clicks
	  * at 1000 ms and 1350 ms give a gap of 350 ms, which is under 400 and opens the editor. A gap
	  * of 400 ms or more does not.
	  */
	 private static final long DOUBLE_CLICK_TIME_DELTA = 400;//milliseconds    
	     long lastClickTime = 0;    
	     long lastClickId  = 0;	
    String mCurFilter;
	PostDataAsyncTask postTask;
    boolean loginOK;
    
    DB db;   
    String[] fromColumns ;
    int[] toViews;
    private int select_item_pl=0;
    
    private static final int CM_DUPLE_ID=32;
    private static final int CM_EDIT_ID=33;
    private static final int CM_DELETE_ID=34;
    private static final int CM_CHART_ID=30;
    
    AlertDialog.Builder dialogBuilder;

	private boolean start_fragment=false;

    
    SharedPreferences sPref;
	final String LOG_TAG = "PriceLevel";
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// give some text to display if there is no data.  In a real
        // application this would come from a resource.
        setEmptyText("");

        
        //Создаем базу данных
        db = new DB(getActivity());
        // The database must be open before the adapter and loader are set up, because
        // MyCursorLoader queries this same DB instance.
        db.open();	        
                
        
        //создаем адаптер
        fromColumns = new String[] {"seccode", "price",
        		"comment","age"};
        		
       // Pairs with fromColumns by position: seccode goes to tvText, price to tvText2, comment to
       // tvText3 and age to tvText4. Both arrays must keep the same length and order.
       toViews = new int[] { R.id.tvText,R.id.tvText2,R.id.tvText3,R.id.tvText4 };
        		
       // Starts with no cursor; rows appear only after onLoadFinished swaps one in.
       mAdapter = new AdapterListPriceLevel(getActivity(), R.layout.item_pl2, null, fromColumns, toViews);
       
        // Get the ListView and set our custom adapter
       listView = getListView();
       
       listView.setAdapter(mAdapter);	//связываем listview с адаптером 
       listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE); //список ListView с множественным выбором
       setListAdapter(mAdapter);
        
        
        // Start out with a progress indicator.
        setListShown(false);
        

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        		LoaderManager.getInstance(this).initLoader(0, null, this);
        
        
        // Get the ListView and set our custom context menu
        registerForContextMenu(listView);
        
        //обновление 
        initiateRefresh();
        
        
    }
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super so the host activity asks this fragment for its options menu.
		setHasOptionsMenu(true); // сообщаем, что есть меню
		super.onCreate(savedInstanceState);
		//Создаем обработчик настроек
		sPref = getActivity().getSharedPreferences("system", Context.MODE_PRIVATE);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);
		// Cleared first so items from other menus are not merged with menu_pl_main.
		menu.clear();
		inflater.inflate(R.menu.menu_pl_main, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		//обработчик настроек
		SharedPreferences.Editor ed = sPref.edit();
		
		String item_id="";
		// The target row is the one flagged in "pl", not a list position. An empty string means no
		// row is flagged. The id is saved to preferences before the switch so the started activity
		// can read it.
		item_id = db.finde_flag("pl", "_id");									//получаем id объекта для выполнения действий
		ed.putString("item_id", item_id).apply();							//записываем в настройки
		
		
		switch(item.getItemId())
	    {    
			
			case R.id.action_edit:
		        
		        // Edit is allowed only when a row is flagged; otherwise a toast asks the user to
		        // pick one.
		        if(item_id.isEmpty()==false)
		        {
		        	Intent intent =   new Intent(getActivity(), ru.daldatia.assistant.pl.EditPL.class);
		        	startActivity(intent);
				}
		        else
		        {
			        Toast toast = Toast.makeText(getActivity(),getResources().getString(R.string.toast_edit_item), Toast.LENGTH_LONG);
			        toast.show();
		        }
				return true;
				
			case R.id.action_new:
				startActivity(new Intent(getActivity(), ru.daldatia.assistant.pl.AddNewPL.class));
				return true;
			case R.id.action_del:
		        
		        if(item_id.isEmpty()==false)
		        {
		    		del_item_dialog();
		        }
		        else
		        {
			        Toast toast = Toast.makeText(getActivity(),getResources().getString(R.string.toast_del_item), Toast.LENGTH_LONG);
			        toast.show();
			       
		        }
				
				return true;
			case R.id.action_duple:
		        
		        if(item_id.isEmpty()==false)
		        {
		        	Intent intent =   new Intent(getActivity(), DuplePL.class);
					startActivity(intent);    	
		        }
		        else
		        {
			        Toast toast = Toast.makeText(getActivity(),getResources().getString(R.string.toast_copy_item), Toast.LENGTH_LONG);
			        toast.show();
			       
		        }				
				return true;
			case R.id.action_search:
		        
		        	// Started from the application context, which has no task of its own, so
		        	// FLAG_ACTIVITY_NEW_TASK is required.
		        	Intent intent =   new Intent(getActivity().getApplicationContext(),ru.daldatia.assistant.SearchableActivity.class);
		        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	getActivity().getApplicationContext().startActivity(intent);
			return true;        		
	      default:
	        return super.onOptionsItemSelected(item);
	    }    

	}
	
/*
 * * Диалог на удаление объекта
 */
private void del_item_dialog()
{
	
    String msg_text, msg_continue, msg_cancel;
    
    msg_text=getResources().getString(R.string.dialoge_del_target); 
    msg_continue=getResources().getString(R.string.yes);
    msg_cancel=getResources().getString(R.string.no);
    
    // The dialog shows the ticker and price of the flagged row, so the user sees what will be
    // deleted.
    String ticker = db.finde_flag("pl", "seccode");
    String price = db.finde_flag("pl", "price");

	// Начало блока диалога -----------------------------------------------------
    dialogBuilder=new AlertDialog.Builder(getActivity());
    dialogBuilder.setTitle(msg_text);
    dialogBuilder.setMessage(ticker+ " "+price);
    dialogBuilder.setPositiveButton(msg_continue,new DialogInterface.OnClickListener() 
    {
	    @Override
	    public void onClick(DialogInterface dialog, int which) 
	    {
   	    	String item_id="";
	    	// The id is read again when the user confirms, not when the dialog opened. If the flag
	    	// moved in between, the newly flagged row is the one deleted.
	    	item_id = db.finde_flag("pl", "_id");
	    	del_item(item_id);
	    	initiateRefresh();
	    }
	  });
    dialogBuilder.setNegativeButton(msg_cancel,new DialogInterface.OnClickListener() 
    {
	    @Override
	    public void onClick(DialogInterface dialog, int which) 
	    {
	    	//если нажали нет
	           
	    }
    });
    dialogBuilder.setCancelable(true);
    dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() 
    {
	  @Override
	  public void onCancel(DialogInterface dialog) 
	  {
	    //что будет если при запросе на диалог - нажать мимо диалога
	  }
    });    
    dialogBuilder.show();

} 
	

	
	/**
	 * Stamps the refresh time and starts a background sync of "pl". This method does not force the
	 * loader, so the list redraws only on a later forceLoad.
	 */
	private void initiateRefresh()
	{
		//////////////////обновление//////////////
		Constants_app.seccode_fly_update=System.currentTimeMillis();				//время обновления массива из базы
		
		fresh_db();

	}
	public void update()
	{
		update_view();
	}
	
	
	private void update_view()
	{	

		// Reloads only between onStart and onStop. getLoader(0) can be null before initLoader
		// runs, and the catch absorbs that.
		if(start_fragment==true)
		{
		
			try {
						LoaderManager.getInstance(this).getLoader(0).forceLoad();
						
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
		} 
	} 
	     
	

	   
	   @Override
		public void onResume() {
		    super.onResume();
			 
		    //обновление 
	        initiateRefresh();


	    	//Google Analytics
			Tracker tracker = db.getTracker();
			if (tracker != null) 
			{
			    tracker.setScreenName(getClass().getSimpleName());
			    tracker.send(new HitBuilders.ScreenViewBuilder().build());
			}


		}

	    
	    @Override
	    public void onStart() 
	    {
	    	super.onStart();
	    	// Marks the fragment visible so update() may reload the list.
	    	start_fragment=true;
	    }	   
	   
	    
		@Override
		public void onPause() 
		{
			super.onPause();
		}
		
		@Override
		public void onStop() 
		{
			super.onStop();
			// After onStop, update() calls are ignored until the next onStart.
			start_fragment=false;
		}	 
		
		
		@Override
		public void onDestroyView() 
		{
			super.onDestroyView();
			//----------------------------
			// удаляем контекстное меню со списка
			unregisterForContextMenu(listView);
			//----------------------------
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
}


		@Override
		public void onDetach() 
		{
			super.onDetach();
		}
		
		
	    @Override
	    public void onCreateContextMenu(ContextMenu menu, View v,
	        ContextMenu.ContextMenuInfo menuInfo) 
	    {	
	      super.onCreateContextMenu(menu, v, menuInfo);
	      
	      menu.add(0, CM_DUPLE_ID, 0, getResources().getString(R.string.menu_duple_pl));
	      menu.add(0, CM_EDIT_ID, 0, getResources().getString(R.string.menu_edit_pl));
	      menu.add(0, CM_DELETE_ID, 0, getResources().getString(R.string.menu_del_pl));
	      
	    }	    
	    
	    @Override
	    public boolean onContextItemSelected(MenuItem item) 
	    {
	    		
	    	// Preferences are fetched again here because this can run on a different path from
	    	// onCreate.
	    	sPref = getActivity().getSharedPreferences("system", Context.MODE_PRIVATE);
	    	SharedPreferences.Editor ed = sPref.edit(); //обработчик для ред изменения настроек

	      
	    		  if (item.getItemId() == CM_DUPLE_ID) 
	    		  {
	    			  
	    			  // The menu info id is the _id of the long-pressed row from the adapter
	    			  // cursor, independent of the flagged row.
	    			  long id_record=((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
	    		      //записываем в настройки
	    		      ed.putString("item_id",String.valueOf(id_record)).apply();
	    		      Intent intent =   new Intent(getActivity(), DuplePL.class);
	    		      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		      			startActivity(intent);
	    		      
		      			return true;
		      	
	    		  }
	    		  if (item.getItemId() == CM_EDIT_ID)
	    		  {
	    			  
	    			  long id_record=((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;

	    		      //записываем в настройки
	    		      ed.putString("item_id",String.valueOf(id_record)).apply();
	    		      //открываем активити редактирования
	    		      Intent intent =   new Intent(getActivity(), EditPL.class);
		      			startActivity(intent);
	    		      
	    		      return true;
	    		  }
	    		  if (item.getItemId() == CM_DELETE_ID)
	    		  {
		    			// Deletes the long-pressed row directly with no confirmation dialog,
		    			// unlike the options-menu delete.
		    			long id_record=((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
	    		      
		    		      del_item(String.valueOf(id_record));
	    		      
	    		      
	    		      return true;
	    		  }
	    		  
	    		  // Opens the chart using the long-pressed row id. The symbol comes from the row
	    		  // flagged in "seccode", not from this list row.
	    		  if (item.getItemId() == CM_CHART_ID)
	    		  {
	    			  
	    			   //Ключ - контекстная информация - в данном случае словарь "позиция-id" для адаптера
	    				 AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    				 String symbol= db.finde_flag("seccode","seccode");
	    				 String section= db.finde_flag("seccode","section");
	    				 String yahoo_symb=db.finde_flag("seccode","yahoo");
					
	    				LOG.i(LOG_TAG, symbol+" --- "+section +" id:"+acmi.id+":");
					
	    				String id="";
					
	    				id=String.valueOf(acmi.id); 

		      			startChartActivity(symbol, id,5);
		      			return true;
	    		  }

	    	else return super.onContextItemSelected(item);
	    }	    
	    
		/**
		 * ChartActivity reads these extras by the keys "symbol", "id", "period" and "price".
		 * Renaming a key here breaks that lookup.
		 */
		public void startChartActivity(String selected_seccode,String item_id, int period){
	
		   		 Intent intent=new Intent(getActivity(),ChartActivity.class);
		   		 intent.putExtra("symbol", selected_seccode);
					intent.putExtra("id", item_id);	
					intent.putExtra("period", 0);
					intent.putExtra("price", "1234");

					startActivity(intent);
									
		}
		
	    @Override
		public boolean onQueryTextChange(String s) {
			
			// Called when the action bar search text has changed.  Update
			// the search filter, and restart the loader to do a new query
			// with this filter.
			String newFilter = !TextUtils.isEmpty(s) ? s : null;
			// Don't do anything if the filter hasn't actually changed.
			// Prevents restarting the loader when restoring state.
			if (mCurFilter == null && newFilter == null) {
				return true;
			}
			// An unchanged non-empty filter does not restart the loader; only a real change does.
			if (mCurFilter != null && mCurFilter.equals(newFilter)) {
				return true;
			}
			mCurFilter = newFilter;
			LoaderManager.getInstance(this).restartLoader(0, null, this);
			
			
			return true;
		}
	    @Override
		public boolean onQueryTextSubmit(String s) {
			// Don't care about this.
			return true;
		}	    
		  
	    @Override
	    public void onListItemClick(ListView l, View v, int position, long id) 
	    {
	        super.onListItemClick(l, v, position, id);
	        
	        long clickTime = System.currentTimeMillis();
	        // двойное нажатие на тот же элемент открывает редактирование
	        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA && lastClickId == id) 
	        {
	        	String item_id=String.valueOf(id);
	        	
				//обработчик настроек
		    	sPref = getActivity().getSharedPreferences("system", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = sPref.edit();
				
				//записываем в настройки
		      	ed.putString("item_id",item_id).apply();	
		      	
			      Intent intent =   new Intent(getActivity(), EditPL.class);
			      startActivity(intent);	        	
	        }
	        
	        // Recorded on every click, so a third quick click pairs with the second one.
	        lastClickTime = clickTime;
	        lastClickId=id;
	        
	        //пометка выбранного пункта		        
			db.item_select("pl", id);
			
			LoaderManager.getInstance(this).getLoader(0).forceLoad();
			
			
	    }	    

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// This is called when a new Loader needs to be created.  This
			// sample only has one Loader, so we don't care about the ID.
			return new MyCursorLoader(getActivity(), db);
			
		}

		/**
		 * The list is shown without animation when the fragment is not resumed, so it does not
		 * animate off-screen.
		 */
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) 
		{
			// Swap the new cursor in.  (The framework will take care of closing the
			// old cursor once we return.)
			mAdapter.swapCursor(data);

			// The list should now be shown.
			if (isResumed()) 
			{
				setListShown(true);
			} else 
			{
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
		
		//////===========================================
		static class MyCursorLoader extends CursorLoader
		{
			DB db;
			public MyCursorLoader(Context context, DB db)
			{
				super(context);
				this.db = db;
			}

			@Override
			public Cursor loadInBackground() 
			{
				
				// Loads every row of "pl". mCurFilter is not passed to this query.
				return db.getAllDataPL("pl");

			}
						
			@Override
			protected void onStartLoading() {
				super.onStartLoading();
				LOG.d("loader", this.hashCode() + " onStartLoading");
				// Reloads on start only if the content changed while the loader was stopped;
				// otherwise the cached cursor is kept.
				if (takeContentChanged())
					forceLoad();
			}
		}	
		
		 /////////Основной процесс обновления базы/////////////////////////////////////////
		private void fresh_db()
		{
	            //Фоновый поток, для общения с сервером
	            postTask = new PostDataAsyncTask();
	                	// Runs db.list_pl() off the UI thread.
	                	postTask.execute("list_pl");
			
		} 	
		/**
		 * An inner class, so each task holds a reference to this fragment until it finishes; the
		 * lint warning for that is suppressed.
		 */
		@SuppressLint("StaticFieldLeak")
		public class PostDataAsyncTask extends AsyncTask<String, Void, String> 
		{
		        /**
		         * Гарантируется, что метод выполнится в потоке пользователя ДО
		         * процесса выполнения в отдельном потоке
		         *      */
		        @Override
		        protected void onPreExecute() {
		            super.onPreExecute();

		            
		        }
		 
		        /**
		         * Метод выполняется в отдельном потоке сразу ПОСЛЕ onPreExecute()
		         * Производит непосредственное выполнение запроса к серверу
		         */
		        @Override
		        protected String doInBackground(String... strings) {

		            try {

		            	
		                // The command is strings[0]: "list_pl" syncs the list, and "del_item_pl"
		                // deletes the row whose id is in strings[1]. Any other command does
		                // nothing.
		                if(strings[0].equals("list_pl"))
		                {
		                	loginOK=db.list_pl();
		                }

		            
		                if(strings[0].equals("del_item_pl"))
		                {
		                	loginOK=db.post_del_item_pl_optimum_new(strings[1]);
		                }
		                
		                
		                
				} catch (NullPointerException e) 
		            {
		              e.printStackTrace();
		            }
		            
		            catch (Exception e) 
		            {
		              e.printStackTrace();
		            }
					// Always returns null and any exception is only printed. For "pl" tasks,
					// onPostExecute does nothing, so the list does not reload when the sync ends.
					return null;

		            } 
		 



		       @Override
		        protected void onPostExecute(String result)
		      {
		            }
		    }  
		private void del_item(String item)
		{
			// The local row is removed first, then the server delete runs in the background.
			// Long.valueOf throws on an empty or non-numeric id.
			db.delRec("pl", Long.valueOf(item));	
	        postTask = new PostDataAsyncTask();
            postTask.execute("del_item_pl",item);			
			
		}

	
}
