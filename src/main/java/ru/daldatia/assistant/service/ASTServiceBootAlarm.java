/*
 * Briefly running service that arms alarms through an AlarmManagerBroadcastReceiver object and
 * then stops itself. onCreate builds that object. Every start command calls startRepeatingTimer,
 * which passes the application context to its three setters and then calls stopSelf.
 */
package ru.daldatia.assistant.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import ru.daldatia.assistant.utils.LOG;

public class ASTServiceBootAlarm extends Service {
	boolean CheckboxNotify;
	private AlarmManagerBroadcastReceiver alarm;

	@Override public IBinder onBind(Intent arg0){
	return null;
	}
	
	public void onCreate(){
		super.onCreate();
		// Built in onCreate, which runs before any onStartCommand, so the object exists by the
		// time startRepeatingTimer runs from a start command.
		alarm = new AlarmManagerBroadcastReceiver();
	LOG.d("start service","onCreate ");
	}
	
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startRepeatingTimer();
		return super.onStartCommand(intent,  flags,  startId);
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		LOG.d("start service", "onDestroy ASTServiceAlarm");
	}
	
	public void startRepeatingTimer() {
	    Context context = this.getApplicationContext();
	    if(alarm != null){
	        alarm.setOnetimeTimer(context);
	        alarm.setStart(context);
	        alarm.setStartPic(context);
	        LOG.d("alarm","Start alarm ");
	    }
	    // Called even when alarm is null, so each start command ends with the service stopping.
	    stopSelf();
	}	
	
}
