/*
 * Keeps a repeating Timer that starts ASTServiceGetSeccodeOne, but only when ActivityManager does
 * not already list that service as running. On each start it reads the "fragment" value from the
 * "system" SharedPreferences and passes it on as an intent extra. A DB handle is opened in
 * onCreate and closed in onDestroy, where the pending task and the timer are also cancelled.
 */
package ru.daldatia.assistant.service;

import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import ru.daldatia.assistant.DB;
import ru.daldatia.assistant.globals.Constants_app;
import ru.daldatia.assistant.utils.LOG;

public class ASTServiceGetSeccode extends Service {
	
	DB db;
	
	/**
	 * With zero or less, schedule arms nothing, and the new Timer never fires.
	 */
	long interval = Constants_app.seccode_list_update;
	SharedPreferences sPref;
	boolean loginOK;		
	TimerTask tTask;
	Timer timer;
	NotificationManager nm; 
	
	private AccountManager mAccountManager;
	final String LOG_TAG = "Service Get Seccode";
    
	boolean CheckboxEmail,CheckboxICQ;
	
	private static final String site_android = Constants_app.domain+"/android/"; 
	
	String fragment = "all";
	
	public void onCreate() {
		super.onCreate();
		db = new DB(this);
		db.open();
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mAccountManager = AccountManager.get(this);
		LOG.d(LOG_TAG, "onCreate ServiceGetSeccode");
	}

	/**
	 * Each start replaces the Timer, cancelling the old one and its thread.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		sPref = getSharedPreferences("system", MODE_PRIVATE);
		fragment = sPref.getString("fragment", "all");
		LOG.d(LOG_TAG, "onStartCommand service fragment "+fragment);
		if (timer != null) timer.cancel();
		timer = new Timer();
		// Must follow the new Timer, because schedule posts its task on the timer field.
		schedule();
		return super.onStartCommand(intent, flags, startId);
	}

	public void onDestroy() {
		super.onDestroy();
		if (tTask != null) {
			tTask.cancel();
		}
		if (timer != null) {
			timer.cancel();
		}
		db.close();
		LOG.d(LOG_TAG, "onDestroy");
	}

	public IBinder onBind(Intent arg0) {
		LOG.d(LOG_TAG, "onBind");
		return null;
	}
	

	void schedule() {
		// Cancels the previous task, so at most one scheduled task from this service stays live.
		if (tTask != null)
			tTask.cancel();
		if (interval > 0) {
			tTask = new TimerTask() {
				public void run() {
					
					LOG.d(LOG_TAG, "run AST Service Get Seccode");					
					
					// start the one-shot update service unless it is still running
					if(!isMyServiceRunning(ASTServiceGetSeccodeOne.class,getBaseContext()))
						{
						Intent intent = new Intent(getApplication(), ASTServiceGetSeccodeOne.class);	
						intent.putExtra("fragment", fragment);
	        			getApplication().startService(intent);
						}				 
				}

				
			};
			// First run after 800 ms, then repeated at a fixed delay of interval ms. Timer runs
			// the task on its own background thread, so startService is called off the main
			// thread.
			timer.schedule(tTask, 800, interval);	

		}
	}

	
	/**
	 * Scans every running service that ActivityManager reports and matches on the fully qualified
	 * class name. It returns false when no entry matches, so the one-shot service is started
	 * again.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass , Context con) {   
	    ActivityManager manager = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	        	LOG.d(LOG_TAG, "Service already running");
	            return true;
	        }
	    }
	    LOG.d(LOG_TAG, "Service running");
	    return false;
	}

	
	private void refreshSeccodeList() {
	    new Thread(new Runnable() {
	        public void run() {
	            db.list_seccode_optimum_new();
	        }
	    }).start();
	}
	
}
