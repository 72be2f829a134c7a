/*
 * Refreshes trade data once per start and stops itself about two seconds later. onStartCommand
 * runs an async task whose background step calls db.list_trade_optimum("app", 0) and keeps the
 * boolean in loginOK. On the main thread, onPostExecute logs a failure, stamps
 * Constants_app.seccode_fly_update with the current time, and starts the countdown that ends in
 * stopSelf.
 */
package ru.daldatia.assistant.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.IBinder;

import ru.daldatia.assistant.DB;
import ru.daldatia.assistant.globals.Constants_app;
import ru.daldatia.assistant.utils.LOG;

public class ASTServiceGetTradeOne extends Service {
	
	DB db;
	
	boolean loginOK;	
	
	private CountDownTimer stopTimer;
	
	final String LOG_TAG = "Service Get Seccode One";
	
	PostDataAsyncTaskSeccodeOne task;
	
	private static final String site_android = Constants_app.domain+"/android/"; 
	
	String fragment = "";
	
	public void onCreate() {
		super.onCreate();
		db = new DB(this);
		db.open();
		LOG.d(LOG_TAG, "onCreate ServiceGetSeccodeOne");
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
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
		
		LOG.d("showTimer", "start timer2 "+stopTimer);
					    	            
		            // Runs 2000 ms with a 500 ms tick and logs each tick, so a few tick lines
		            // appear before onFinish stops the service.
		            stopTimer = new CountDownTimer(2000, 500) {
		            public void onTick(long millisUntilFinished) {
		            	LOG.d("showTimer", "ASTServiceSeccodeOne showTimer");
		            }

		            public void onFinish() {
		            	LOG.d("showTimer", "ASTServiceSeccodeOne finish ");
			        	stopSelf();
		            }
		        };
		        stopTimer.start();
	}	

	private void fresh_db() {
		task = new PostDataAsyncTaskSeccodeOne();
		task.execute( "list_seccode");
	}	
	
	public class PostDataAsyncTaskSeccodeOne extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LOG.d(LOG_TAG, "freshed db 2");
		}

		@Override
		protected String doInBackground(String... methods) {
			
			try {
				// The trade call runs only when the first argument is "list_seccode", which
				// fresh_db passes.
				if(methods[0].equals( "list_seccode")){
					loginOK = db.list_trade_optimum("app",0);
				}
			} catch (NullPointerException e) {
				// Exceptions are printed and swallowed, leaving loginOK as it was, so
				// onPostExecute still runs and the service still stops.
				e.printStackTrace();
	    	} catch(Exception e){
	    		e.printStackTrace();
			}

			
			return null;
		}

		protected void onPostExecute(String result) {
			if(!loginOK){
				LOG.d(LOG_TAG, "not freshed service seccode");
	          }
			
			// Stamped even when loginOK is false, so it marks the last attempt rather than the
			// last success.
			Constants_app.seccode_fly_update = System.currentTimeMillis();
			showTimer();
		}
	}

}
