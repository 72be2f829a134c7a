/*
 * IntentService that refreshes seccode data synchronously. Each intent is handled on the single
 * worker thread, which picks the DB call from the intent's "fragment" extra. Intents are handled
 * one at a time, and the service stops by itself once its queue is empty. DB is opened in
 * onCreate, before any intent arrives. The nested async task and showTimer repeat the pattern of
 * the other one-shot service, but they read the fragment field instead of the intent.
 */
package ru.daldatia.assistant.service;

import android.accounts.AccountManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import ru.daldatia.assistant.DB;
import ru.daldatia.assistant.utils.LOG;

public class ASTServiceGetSeccodeOneIntent extends IntentService {
	DB db;
	
	long interval = 10*1000;
	SharedPreferences sPref;
	boolean loginOK;		
	TimerTask tTask;
	Timer timer;
	NotificationManager nm; 
	private CountDownTimer stopTimer;
	
	private AccountManager mAccountManager;
	final String LOG_TAG = "Service Get Seccode One Intent";
	
	PostDataAsyncTaskSeccodeOne task;
	
	boolean CheckboxEmail,CheckboxICQ;
	
	String fragment = "all";
	
	public ASTServiceGetSeccodeOneIntent() {
		  // Names the worker thread "ASTServiceInt".
		  super("ASTServiceInt");		  
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		intent.getIntExtra("time", 0);
		// The intent must carry a "fragment" string extra. Without one, equals throws a
		// NullPointerException, and the catch below only covers InterruptedException.
		String requestedFragment = intent.getStringExtra("fragment");
		LOG.d(LOG_TAG, "onHandleIntent start Get Seccode "+requestedFragment);
		  try { 
			  // Values other than "all", "seccode" or "favorite" run no DB call and leave loginOK
			  // unchanged.
			  if(requestedFragment.equals("all")) loginOK = db.list_seccode_optimum_new();
			  if(requestedFragment.equals("seccode")) loginOK = db.replace_list_seccode_optimum_new(); 
			  if(requestedFragment.equals("favorite")) loginOK = db.replace_favorites_optimum_new(); 
		      // Sleeping zero seconds returns at once. The try block is needed only because sleep
		      // declares InterruptedException.
		      TimeUnit.SECONDS.sleep(0);
		    } catch (InterruptedException e) {
		      e.printStackTrace();
		    }		  		  
		  LOG.d(LOG_TAG, "onHandleIntent end "+requestedFragment);
	}
	
	public void onDestroy() {
		  super.onDestroy();
		  LOG.d(LOG_TAG, "onDestroy");
		}
	
	public void onCreate() {
		super.onCreate();
		db = new DB(this);
		db.open();
		mAccountManager = AccountManager.get(this);
		LOG.d(LOG_TAG, "onCreate ServiceGetSeccodeOneIntent");
	}

	public IBinder onBind(Intent arg0) {
		LOG.d(LOG_TAG, "onBind");
		return null;
	}
	
	private void showTimer(){
		
		LOG.d("showTimer", "start timer2 "+stopTimer);
					    	            
		            // Stops the service about 2000 ms after start(). The 500 ms ticks do nothing.
		            stopTimer = new CountDownTimer(2000, 500) {
		            public void onTick(long millisUntilFinished) {
		                
		            }

		            public void onFinish() {
			        	stopSelf();
		            }
		        };
		        stopTimer.start();
	}
	
	private void fresh_db() {
		task = new PostDataAsyncTaskSeccodeOne();
		task.execute( "list_seccode");
	}
	
	/**
	 * Runs the same dispatch as onHandleIntent but reads the fragment field. Nothing in this class
	 * assigns that field, so it stays "all".
	 */
	public class PostDataAsyncTaskSeccodeOne extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LOG.d(LOG_TAG, "freshed db 2");
		}

		@Override
		protected String doInBackground(String... methods) {
			
			try {
				if(methods[0].equals( "list_seccode")){
					if(fragment.equals("all")) loginOK = db.list_seccode_optimum_new();
					if(fragment.equals("seccode")) loginOK = db.replace_list_seccode_optimum_new(); 
				    if(fragment.equals("favorite")) loginOK = db.replace_favorites_optimum_new();
				}
			} catch (NullPointerException e) {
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
			
			// The refresh time is stored only for "all", and it is stored even when loginOK is
			// false.
			if(fragment.equals("all")){
				// Дата последнего обновления списка тикеров
				sPref = getSharedPreferences("system", MODE_PRIVATE);
				sPref.edit().putLong("last_update_seccode", System.currentTimeMillis()).apply();
			}
			showTimer();
		}
	}	


}
