/*
 * Runs one fetch-and-alert cycle per start command. fresh_db builds a comma-terminated option list
 * from the ICQ and e-mail preferences and hands it to PostDataAsyncTaskOne, which queries DB for
 * signals on a background thread. When the query yields non-empty text, onPostExecute resolves the
 * tariff from the "system" preferences, sends analytics and calls sendNotify_new. sendNotify_new
 * posts the notification with sound and vibration only inside the user's start-finish window. It
 * can hand the texts to ASTServiceRepeatNotice through the "system" preferences, and it speaks the
 * second text with TextToSpeech.
 */
package ru.daldatia.assistant.service;

import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.Locale;

import ru.daldatia.assistant.DB;
import ru.daldatia.assistant.R;
import ru.daldatia.assistant.StartActivityPayV4;
import ru.daldatia.assistant.globals.Constants_app;
import ru.daldatia.assistant.utils.LOG;

public class ASTServiceOneVoice extends Service {
	final String LOG_TAG;
	String message = "";
	/**
	 * Result of the signal query: index 1 is the notification text and index 2 the spoken text,
	 * where the literal string "null" means nothing to speak; sendNotify_new needs at least three
	 * entries.
	 */
	private String[] arr_mess = new String[3];
	NotificationManager nm;
	DB db;
	private AlarmManagerBroadcastReceiver alarm ;
	boolean CheckboxNotify, loginOK, CheckboxICQ, CheckboxEmail, CheckboxSound, CheckboxLikeSound, CheckboxVibro, CheckboxVoice;
	String CheckRepeatTrue, sub_days;
	SharedPreferences sPref;
	PostDataAsyncTaskOne task;
	private String tarif= "Demo";
	/**
	 * Vibration pattern in milliseconds: wait 0, vibrate 100, pause 200, vibrate 300.
	 */
	long[] vibrate = {0, 100, 200, 300 };
	/**
	 * Default notification ringtone, used when custom sound is on but no sound was picked.
	 */
	Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	/**
	 * Holds only the most recent engine; each voiced notification replaces it, and onDestroy shuts
	 * down whichever one is current.
	 */
	private TextToSpeech mTTS;
	private String message_voice;
	private static final String site_android = Constants_app.domain + "/android/";
	public AccountManager mAccountManager;
	Tracker tracker;
	boolean CheckboxRepeat;

	public ASTServiceOneVoice() {
		LOG_TAG ="ASTServiceOneVoice";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		db = new DB(this);
		db.open();
		PreferenceManager.getDefaultSharedPreferences(this);
		tracker = db.getTracker();
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mAccountManager = AccountManager.get(this);
		LOG.d(LOG_TAG, "onCreate ServiceOnce");
	}

	public void startAlarm(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		CheckboxNotify = prefs.getBoolean("isNotify", true);
		// Acts only when isNotify is on (default true) and alarm is non-null.
		if(CheckboxNotify) {
			Context context = getApplicationContext();
			if (alarm != null) {
				alarm.setOnetimeTimer(context);
				alarm.setStart(context);
				alarm.setStartPic(context);
				LOG.d(LOG_TAG, "Start alarm ");
			}
		} else {
			LOG.d(LOG_TAG, "запуск будильника отключен");
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Every start command launches a fresh query, so repeated starts can run several tasks
		// whose results each trigger a notification.
		fresh_db();
		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	public void onDestroy() {
		try{
			// Stopping and shutting down releases the speech engine; any error is only logged so
			// super.onDestroy still runs.
			if(mTTS != null){
				mTTS.stop();
				mTTS.shutdown();
				LOG.d(LOG_TAG ,"TTS Destroyed");
			}
		}catch (Exception e){
			LOG.i("mTTS","  ловим ошибку");
		}
		super.onDestroy(); // не забываем его вызвать
		LOG.d(LOG_TAG, "onDestroy ASTServiceOne");
	}

	@Override
	public IBinder onBind(Intent intent) {
		LOG.d(LOG_TAG, "onBind");
		// Binding is not supported; the service is used only through startService.
		return null;
	}


	private class PostDataAsyncTaskOne extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LOG.d(LOG_TAG, "freshed db 211");
		}

		@Override
		protected String doInBackground(String... params) {

			// Cleared first so an exception, or a command other than list_signals, leaves it empty
			// and onPostExecute skips the notification.
			message = "";
			try {
				if (params[0].equals("list_signals")) {
					// params[1] is the comma-terminated option list from fresh_db; the current
					// maximum id of the signals table is passed along with it.
					arr_mess = db.list_signals_notify_optimum_arr(params[1], db.getMaxID("signals"));
					message = arr_mess[1];
				}

			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Results travel through the message and arr_mess fields rather than the return value;
			// AsyncTask makes them visible to onPostExecute on the main thread.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (message.isEmpty()) {
				LOG.d(LOG_TAG, "not freshed db 3 or not notification");
			} else{

				LOG.d(LOG_TAG,"send notify loginOK: " + loginOK);
				sPref=getSharedPreferences("system", Context.MODE_PRIVATE);
				String substr = sPref.getString("sub_days", "");
				int sub_days = 0;
				// sub_days is parsed only for the log line below; a non-numeric stored value would
				// make parseInt throw.
				if((substr!=null) && !(substr.equals(""))) {
					sub_days = Integer.parseInt(substr);
				}
				tarif = sPref.getString("tarif", "Demo");
				LOG.d(LOG_TAG, "-=-= tarif: " + tarif);
				// Only Light and Premium are taken from the tarif key; anything else falls back to
				// google_sub, e.g. tarif "Demo" with google_sub "Premium" yields Premium.
				if (!(tarif.equals("Light")) && !(tarif.equals("Premium")))
				tarif = sPref.getString("google_sub", "Demo");
				if(tracker!=null) {
					tracker.send(new HitBuilders.EventBuilder().setCategory("message").setAction("sent").setLabel(db.user("login")).build());
				}
				int summ_notif = db.GetSummNotify();
				if (tarif.equals("Light")) {
				}
				if (tarif.equals("Premium")) {
				}
					// Always called with vibro_on true, so the sound, repeat and analytics
					// branches there depend only on preferences and the time window.
					sendNotify_new(true, arr_mess);
			LOG.d(LOG_TAG,"tarif: " + tarif + " summ_notif: " + summ_notif + " sub_day" + sub_days);
			// Records in the system preferences that a notification was sent.
			sPref.edit().putString("notify", "true").apply();
			}
		}
	}


	private void fresh_db() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Each option ends with a comma: with both ICQ and e-mail on this becomes
		// "app,get_icq,get_email,", with neither just "app,".
		String urlParameters = "app,";

		CheckboxICQ  = prefs.getBoolean("isICQ", false);
		if(CheckboxICQ) {
			urlParameters = urlParameters + "get_icq,";
		}

		CheckboxEmail  = prefs.getBoolean("isEmail", false);
		if(CheckboxEmail) {
			urlParameters = urlParameters + "get_email,";
		}


		task = new PostDataAsyncTaskOne();
		task.execute("list_signals", urlParameters);
	}

	/**
	 * Parses the hour from "HH:mm", e.g. "04:00" gives 4.
	 */
	public static int getHour(String str) {
		return Integer.parseInt(str.split(":")[0]);
	}

	/**
	 * Needs a colon: "23:59" gives 59, while "2359" throws ArrayIndexOutOfBoundsException.
	 */
	public static int getMinute(String str) {
		return Integer.parseInt(str.split(":")[1]);
	}

	void sendNotify_new(boolean vibro_on, String[] messages ) {
		boolean check_time = true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		CheckboxLikeSound = prefs.getBoolean("like_sound", false);
		CheckboxVibro = prefs.getBoolean("vibro", false);
		CheckboxVoice = prefs.getBoolean("voice", true);
		CheckboxSound = prefs.getBoolean("sound", false);
		CheckRepeatTrue = prefs.getString("RepeatInterval", "0");
		CheckboxRepeat = prefs.getBoolean("isRepeatNotify", false);

		sPref = getSharedPreferences("system", MODE_PRIVATE);
		sub_days = sPref.getString("sub_days","");
		Calendar rightNow = Calendar.getInstance(Locale.ROOT);
		int hour = rightNow.get(Calendar.HOUR_OF_DAY);
		int minute = rightNow.get(Calendar.MINUTE);

		// Times are encoded as HHMM integers so they compare in order: "04:00" becomes 400 and
		// "23:59" becomes 2359.
		int start_time = getHour(prefs.getString("start", "04:00"))*100 + getMinute(prefs.getString("start", "04:00"));
		int finish_time = getHour(prefs.getString("finish", "23:59"))*100 + getMinute(prefs.getString("finish", "23:59"));
		// Worked cases: start 400, finish 2359, now 1230 is inside; with a wrapping window start
		// 2200, finish 600, both now 130 and now 2300 are inside while 1200 is not. The finish
		// minute is excluded, the start minute included, and when start equals finish only that
		// exact minute passes.
		int now_time = hour*100 + minute;
		// Sound and vibration only inside the configured working interval (may wrap past midnight)
		if ((start_time>finish_time && now_time<finish_time) || (now_time> start_time && start_time >finish_time) || (start_time<finish_time && now_time>start_time && now_time<finish_time)
				|| (now_time==start_time)
		){
			check_time = true;
		}else check_time = false;

		LOG.d(LOG_TAG,"tarif : " + tarif
				+ " sub_days: " + sub_days);
		// messages[1] becomes the visible text; the later setChannelId with my_channel_01 replaces
		// the channel id given to the constructor.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
				.setSmallIcon(R.drawable.ic_notif)
				.setContentTitle(getResources().getString(R.string.new_message))
				.setContentText(messages[1])
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis())
				.setLights(Color.BLUE, 1000, 300)
				.setChannelId("my_channel_01")
				;
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android O, so the channel is created there before posting, on
		// every notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.default_notification_channel_id);
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel notificationChannel = new NotificationChannel("my_channel_01", name, importance);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		Intent intentActivity = new Intent(this, StartActivityPayV4.class);

		// The stack builder object will contain an artificial back stack for
		// the started Activity.
		// This ensures that navigating backward from the Activity leads out of
		// your app to the Home screen.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(StartActivityPayV4.class);
		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(intentActivity);

		// Gets a PendingIntent containing the entire back stack

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// From Android S a PendingIntent must declare its mutability, so this branch passes a
			// mutability flag; request code 0 means every notification reuses the same
			// PendingIntent slot.
			PendingIntent resultPendingIntent =
					stackBuilder.getPendingIntent(
							0,
							PendingIntent.FLAG_MUTABLE
					);
			builder.setContentIntent(resultPendingIntent);
		} else{
			PendingIntent resultPendingIntent =
					stackBuilder.getPendingIntent(
							0,
							PendingIntent.FLAG_UPDATE_CURRENT
					);
			builder.setContentIntent(resultPendingIntent);
		}
		if(vibro_on) {
			if(tracker!=null) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("message").setAction("played").setLabel(db.user("login")).build());
			}
			// Outside the time window the notification is still posted, just without added sound
			// or vibration.
			if(check_time) {
				// like_sound selects custom handling: vibration and sound each follow their own
				// preference, with a picked sound URI preferred over the default ringtone;
				// otherwise the system default sound, vibration and lights are used.
				if (CheckboxLikeSound) {
					if (CheckboxVibro) {
						builder.setVibrate(vibrate);
					}
					if (CheckboxSound) {
						String sound_select = prefs.getString("select_sound", "");
						if (!sound_select.isEmpty()) {
							builder.setSound(Uri.parse(prefs.getString("select_sound", "")));
						} else {
							builder.setSound(soundUri);
						}
					}
				} else {
					builder.setDefaults(Notification.DEFAULT_ALL);
				}
			}


			// The texts are stored under mess_1 and mess_2 in the system preferences, which
			// ASTServiceRepeatNotice reads in its onStartCommand before resetting its timer.
			if(CheckboxRepeat) {
				if(tracker!=null) {
					tracker.send(new HitBuilders.EventBuilder().setCategory("message").setAction("repeat").setLabel(db.user("login")).build());
				}
				startService(new Intent(this, ASTServiceRepeatNotice.class));
				Intent intent_repeat = new Intent(this, ASTServiceRepeatNotice.class);
				SharedPreferences sPref = this.getSharedPreferences("system", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed_mess = sPref.edit();
				ed_mess.putString("mess_1", messages[1]).apply();
				ed_mess.putString("mess_2", messages[2]).apply();
				startService(intent_repeat);
				LOG.d(LOG_TAG,"Start repeat_alarm -=-=-=-=-=-=-= CheckRepeatTrue:" + CheckboxRepeat);
			} else LOG.d(LOG_TAG,"CheckRepeatTrue: " + CheckRepeatTrue);
		}
		Notification notification = builder.build();
		// The fixed id 100500 makes each new notification replace the previous one, and
		// ASTServiceRepeatNotice posts under the same id.
		nm.notify(100500, notification);
		//проверяем статус телефона и ответ сервера на оповещение
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = am.getRingerMode();
		boolean inCall = db.isIncomingCall(getBaseContext());
		// Speech needs all of: no incoming call, voice on (default true), a spoken text other than
		// the literal "null", and normal ringer mode, so silent or vibrate mode suppresses it.
		if (!inCall && CheckboxVoice && !(messages[2].equals("null")) &&  ringerMode == AudioManager.RINGER_MODE_NORMAL ) {
			message_voice = messages[2];
			LOG.v("mTTS","alarm voice text: " + message_voice);
			try{
				// TextToSpeech initialises asynchronously, so the text is kept in message_voice
				// and spoken from onInit; QUEUE_FLUSH drops anything still queued on that engine.
				mTTS = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						LOG.v("mTTS","alarm voice text 22: ");
						// The language code comes from DB; setLanguage and speak run only when
						// init did not report ERROR.
						Locale locale=new Locale(db.get_locale());
						if (status != TextToSpeech.ERROR) {
							// Устанавливаем предпочтительный язык для озвучки
							mTTS.setLanguage(locale);

							// SDK_INT содержит уровень API текущей системы
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								// Читаем текст
								mTTS.speak(message_voice, TextToSpeech.QUEUE_FLUSH, null, null);
							} else {
								// Читаем текст
								mTTS.speak(message_voice, TextToSpeech.QUEUE_FLUSH, null);
							}

							if(tracker!=null) {
								tracker.send(new HitBuilders.EventBuilder().setCategory("message").setAction("voice").setLabel(db.user("login")).build());
							}
						}
					}
				});

			} catch (Exception e) {
				// Construction errors are only logged, so the posted notification stands even if
				// speech fails.
				LOG.i("mTTS","  ловим ошибку");
			}
		}
	}

}
