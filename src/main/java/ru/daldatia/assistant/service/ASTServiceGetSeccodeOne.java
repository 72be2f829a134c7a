/*
 * Does one refresh of the seccode data in DB per start and then stops itself about two seconds
 * later. onStartCommand reads "fragment" from the "system" preferences and runs
 * PostDataAsyncTaskSeccodeOne. Its background step calls the DB method that matches "all",
 * "seccode" or "favorite" and keeps the boolean result in loginOK. On the main thread,
 * onPostExecute then logs a failure, records last_update_seccode for "all", and starts the stop
 * countdown. fresh_db_new and fresh_db_new2 do the same refresh on a plain thread and call
 * showTimer from that thread.
 */
package ru.daldatia.assistant.service;

import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import ru.daldatia.assistant.DB;
import ru.daldatia.assistant.utils.LOG;

public class ASTServiceGetSeccodeOne extends Service {
	
	DB db;
	
	long interval = 3*1000;
	SharedPreferences sPref;
	boolean loginOK;		
	TimerTask tTask;
	Timer timer;
	NotificationManager nm; 
	private CountDownTimer stopTimer;
	
	private AccountManager mAccountManager;
	final String LOG_TAG = "PayV4 - service SeccodeOne";
	
	PostDataAsyncTaskSeccodeOne task;
	
	boolean CheckboxEmail,CheckboxICQ;
	
	String fragment = "all";
	
	public void onCreate() {
		super.onCreate();
		db = new DB(this);
		db.open();
		mAccountManager = AccountManager.get(this);
		LOG.d(LOG_TAG, "onCreate ServiceGetSeccodeOne");
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		sPref = getSharedPreferences("system", MODE_PRIVATE);
		// The fragment comes from the preference, not from the intent's "fragment" extra. With no
		// stored value it falls back to "all".
		fragment = sPref.getString("fragment", "all");
		fresh_db();
		return super.onStartCommand(intent, flags, startId);
	}

	public void onDestroy() {
		super.onDestroy();
		LOG.d(LOG_TAG, "onDestroy");
	}

	public IBinder onBind(Intent arg0) {
		LOG.d(LOG_TAG, "onBind");
		return null;
	}
	
	
	private void showTimer(){
		
		LOG.d(LOG_TAG, "start timer2 "+stopTimer);
					    	            
		            // The countdown lasts 2000 ms and ticks every 500 ms; the ticks do nothing.
		            // onFinish fires about two seconds after start() and stops the service.
		            stopTimer = new CountDownTimer(2000, 500) {
		            public void onTick(long millisUntilFinished) {
		                
		            }

		            public void onFinish() {
		            	LOG.d(LOG_TAG, "ASTServiceSeccodeOne finish ");
			        	stopSelf();
		            }
		        };
		        stopTimer.start();
	}
	
		
	/**
	 * Same steps as LoadDataThread, wrapped in an anonymous Runnable on a new Thread.
	 */
	private void fresh_db_new2(){
		Runnable r = new Runnable() {

	        public void run() {
	        	LOG.d(LOG_TAG, "freshed db new 2");
	        	try {  
		        	if(fragment.equals("all")){
	    				loginOK = db.list_seccode_optimum_new();
	    				// Дата последнего обновления списка тикеров
	    				sPref = getSharedPreferences("system", MODE_PRIVATE);
	    				sPref.edit().putLong("last_update_seccode", System.currentTimeMillis()).apply();
	    			}
	        		if(fragment.equals("seccode")) loginOK = db.replace_list_seccode_optimum_new(); 
				    if(fragment.equals("favorite")) loginOK = db.replace_favorites_optimum_new(); 
	        		if(!loginOK){
	    				LOG.d(LOG_TAG, "not freshed service seccode");
	    	          }
	        		
	        		showTimer(); 
	        		
	          } catch (NullPointerException e) {
	        		e.printStackTrace();
	          } catch(Exception e){
	        		e.printStackTrace();
	   			}
	        }
	    };

	    new Thread(r).start();
	}	
	
	private void fresh_db_new(){
		
		Thread loadDataThread = new LoadDataThread();
        //запуск потока
		loadDataThread.start();
	}
	
	
	/**
	 * For "all", stores last_update_seccode right after the list call, before loginOK is checked,
	 * so a failed refresh still updates the timestamp.
	 */
	private class LoadDataThread extends Thread
	{
		@Override
	    public void run() 
	   {
	       LOG.d(LOG_TAG, "freshed db new");
	       
	       try {   
	        	if(fragment.equals("all")){
    				loginOK = db.list_seccode_optimum_new();
    				// Дата последнего обновления списка тикеров
    				sPref = getSharedPreferences("system", MODE_PRIVATE);
    				sPref.edit().putLong("last_update_seccode", System.currentTimeMillis()).apply();
    			}
        		if(fragment.equals("seccode")) loginOK = db.replace_list_seccode_optimum_new(); 
			    if(fragment.equals("favorite")) loginOK = db.replace_favorites_optimum_new(); 
        		if(!loginOK){
    				LOG.d(LOG_TAG, "not freshed service seccode");
    	          }
        		showTimer(); 
        		
          } catch (NullPointerException e) {
        		e.printStackTrace();
          } catch(Exception e){
        		e.printStackTrace();
   			}
	   }
	}

	private void fresh_db() {
		task = new PostDataAsyncTaskSeccodeOne();
		task.execute( "list_seccode");
	}
	
	
	
	public class PostDataAsyncTaskSeccodeOne extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LOG.d(LOG_TAG, "freshed db 2---");
		}

		@Override
		protected String doInBackground(String... methods) {
			
			try {
				if(methods[0].equals( "list_seccode")){
					// Matching is exact and case-sensitive. Any other value runs no DB call and
					// leaves loginOK holding its value from an earlier run, false at first.
					if(fragment.equals("all")) loginOK = db.list_seccode_optimum_new();
					if(fragment.equals("seccode")) loginOK = db.replace_list_seccode_optimum_new(); 
				    if(fragment.equals("favorite")) loginOK = db.replace_favorites_optimum_new();
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
	    	} catch(Exception e){
	    		e.printStackTrace();
			}

			
			// The outcome travels to onPostExecute through the loginOK field, not through this
			// result.
			return null;
		}

		protected void onPostExecute(String result) {
			if(!loginOK){
				LOG.d(LOG_TAG, "not freshed service seccode");
	          }
			
			// The time is recorded whether or not loginOK is true, as epoch milliseconds from
			// System.currentTimeMillis.
			if(fragment.equals("all")){
				// Дата последнего обновления списка тикеров
				sPref = getSharedPreferences("system", MODE_PRIVATE);
				sPref.edit().putLong("last_update_seccode", System.currentTimeMillis()).apply();
			}
			showTimer();
		}
	}

}
