/*
 * Starts the service that arms the app's alarms for any broadcast it receives, without checking
 * the intent's action.
 */
package ru.daldatia.assistant.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ASTBootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		context.startService(new Intent(context, ASTServiceBootAlarm.class));
	}
}
