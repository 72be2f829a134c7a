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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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
import ru.daldatia.assistant.globals.Constants_app;
import ru.daldatia.assistant.pl.AddNewPL_lib;
import ru.daldatia.assistant.pl.DuplePL_lib;
import ru.daldatia.assistant.pl.EditPL_lib;
import ru.daldatia.assistant.utils.LOG;

/**
 * Same screen as FragmentPriceLevel, for table "pl_lib". Deleting and finishing a sync also
 * trigger a list reload here.
 */
public class FragmentPriceLevelLib extends ListFragment implements	SearchView.OnQueryTextListener,LoaderManager.LoaderCallbacks<Cursor> 
{
	ListView listView;
	AdapterListPriceLevelLib mAdapter;
	
	 private static final long DOUBLE_CLICK_TIME_DELTA = 400;//milliseconds    
	     long lastClickTime = 0;    
	     long lastClickId  = 0;	
    String mCurFilter;
	PostDataAsyncTask postTask;
    boolean loginOK;
    
    DB db;   
    String[] fromColumns ;
    int[] toViews;

    
    AlertDialog.Builder dialogBuilder;

	private boolean start_fragment=false;

    
    SharedPreferences sPref;
	final String LOG_TAG = "PL Lib";
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// give some text to display if there is no data.  In a real
        // application this would come from a resource.
        setEmptyText("");

        
        //Создаем базу данных
        db = new DB(getActivity());
        db.open();	        
                
        
        //создаем адаптер
        fromColumns = new String[] {"seccode", "price",
        		"comment"};
        		
       // Three columns, mapped by position to the first three text views of item_pl2; there is no
       // age column here.
       toViews = new int[] { R.id.tvText,R.id.tvText2,R.id.tvText3};
        		
       mAdapter = new AdapterListPriceLevelLib(getActivity(), R.layout.item_pl2, null, fromColumns, toViews);
       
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
		setHasOptionsMenu(true); // сообщаем, что есть меню
		super.onCreate(savedInstanceState);
		//Создаем обработчик настроек
		sPref = getActivity().getSharedPreferences("system", Context.MODE_PRIVATE);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);
		menu.clear();
		// Uses menu_pl_lib, whose item ids differ from the "pl" menu.
		inflater.inflate(R.menu.menu_pl_lib, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		//обработчик настроек
		SharedPreferences.Editor ed = sPref.edit();
		
		String item_id="";
		// The flagged row of "pl_lib" is saved under the same "item_id" key the "pl" screen uses,
		// so the last writer wins.
		item_id = db.finde_flag("pl_lib", "_id");									//получаем id объекта для выполнения действий
		ed.putString("item_id", item_id).apply();							//записываем в настройки
		
		
		switch(item.getItemId())
	    {    
			
			case R.id.action_edit_lib:
		        
		        if(item_id.isEmpty()==false)
		        {
		        	Intent intent =   new Intent(getActivity(), EditPL_lib.class);
		        	startActivity(intent);
				}
		        else
		        {
			        Toast toast = Toast.makeText(getActivity(),getResources().getString(R.string.toast_edit_item), Toast.LENGTH_LONG);
			        toast.show();
		        }
				return true;
			// Adding a new level needs no flagged row, so there is no empty-id check.
			case R.id.action_new_lib:

			    	Intent intent =   new Intent(getActivity(), AddNewPL_lib.class);
				startActivity(intent);        			        
				return true;
			case R.id.action_del_lib:
		        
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
			case R.id.action_duple_lib:
		        
		        if(item_id.isEmpty()==false)
		        {
		        	Intent intent_dup =   new Intent(getActivity(), DuplePL_lib.class);
					startActivity(intent_dup);    	
		        }
		        else
		        {
			        Toast toast = Toast.makeText(getActivity(),getResources().getString(R.string.toast_copy_item), Toast.LENGTH_LONG);
			        toast.show();
			       
		        }				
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
    
    String ticker = db.finde_flag("pl_lib", "seccode");
    String price = db.finde_flag("pl_lib", "price");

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
	    	// The id is read again at confirmation time, as in the "pl" screen.
	    	item_id = db.finde_flag("pl_lib", "_id");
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
	

	
	private void initiateRefresh()
	{
		//////////////////обновление//////////////
		Constants_app.seccode_fly_update=System.currentTimeMillis();				//время обновления массива из базы

		fresh_db();
	    // Shows local rows at once while the sync runs. initLoader must run before any call here,
	    // or getLoader(0) returns null and this line throws.
	    LoaderManager.getInstance(this).getLoader(0).forceLoad();

	}
	public void update()
	{
		update_view();
	}
	
	
	private void update_view()
	{	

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
			 
		    // Reloads first with the current data; initiateRefresh then syncs, and the task
		    // reloads again when it finishes.
		    update_view();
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
	        // двойное нажатие на тот же элемент открывает копирование
	        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA && lastClickId == id) 
	        {
	        	String item_id=String.valueOf(id);
	        	
				//обработчик настроек
		    	sPref = getActivity().getSharedPreferences("system", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = sPref.edit();
				
				//записываем в настройки
		      	ed.putString("item_id",item_id).apply();	
		      	

			    Intent intent =   new Intent(getActivity(), DuplePL_lib.class);
			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			      		startActivity(intent);	   

	        }
	        
	        lastClickTime = clickTime;
	        lastClickId=id;
	        
	        //пометка выбранного пункта		        
			db.item_select("pl_lib", id);
			
			LoaderManager.getInstance(this).getLoader(0).forceLoad();
			
			
	    }	    

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// This is called when a new Loader needs to be created.  This
			// sample only has one Loader, so we don't care about the ID.
			return new MyCursorLoader(getActivity(), db);
			
		}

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
				
				// Loads every row of "pl_lib"; the search filter is not applied.
				return db.getAllDataPLLib("pl_lib");

			}
						
			@Override
			protected void onStartLoading() {
				super.onStartLoading();
				LOG.d("loader", this.hashCode() + " onStartLoading");
				if (takeContentChanged())
					forceLoad();
			}
		}	
		
		 /////////Основной процесс обновления базы/////////////////////////////////////////
		private void fresh_db()
		{
	            //Фоновый поток, для общения с сервером
	            postTask = new PostDataAsyncTask();
	                	postTask.execute("list_pl_lib");
			
		} 	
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
		            LOG.d("PL Lib", "freshed db 2");
		            
		        }
		 
		        /**
		         * Метод выполняется в отдельном потоке сразу ПОСЛЕ onPreExecute()
		         * Производит непосредственное выполнение запроса к серверу
		         */
		        @Override
		        protected String doInBackground(String... strings) {

		            try {

		            	
		                if(strings[0].equals("list_pl_lib"))
		                {
		                	
			                	LOG.d("PL Lib", "обновляем");
			                	loginOK=db.list_pl_lib();

		                }

		            
		                if(strings[0].equals("del_item_pl_lib"))
		                {

		                	// strings[1] is the row id passed in by del_item.
		                	loginOK=db.post_del_item_pl_lib_optimum_new(strings[1]);
		                	
		                	// Deletes the local row again only when the server confirms; the local
		                	// row was already removed in del_item.
		                	if(loginOK) {
		                		db.delRec("pl_lib", Long.valueOf(strings[1]));
			                	}
		                	
		                }
		                
		                
		                
				} catch (NullPointerException e) 
		            {
		              e.printStackTrace();
		            }
		            
		            catch (Exception e) 
		            {
		              e.printStackTrace();
		            }
					return null;

		            } 
		 



		       @Override
		        protected void onPostExecute(String result)
		      {
		            	// Runs on the UI thread after either command. It stamps the time and
		            	// reloads, but only while the fragment is started.
		            	Constants_app.seccode_fly_update=System.currentTimeMillis();
		            	update_view();
		            }
		    }  
		private void del_item(String item)
		{
			// The local delete happens before the server call, so the row leaves the list even if
			// the server call fails.
			db.delRec("pl_lib", Long.valueOf(item));
	        postTask = new PostDataAsyncTask();
            postTask.execute("del_item_pl_lib",item);			
			
			
		}

	
}
