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
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ru.daldatia.assistant.DB;
import ru.daldatia.assistant.R;
import ru.daldatia.assistant.StartActivityPayV4;
import ru.daldatia.assistant.utils.LOG;

/**
 * Service that re-posts the last notification every minute, about ten times, then stops itself.
 * The texts come from the "mess_1" and "mess_2" prefs written by ASTServiceOneVoice.
 */
public class ASTServiceRepeatNotice extends Service {
	final String LOG_TAG;
	String mess_1, mess_2;
	NotificationManager nm;
	TimerTask tTask;
	/**
	 * The first repeat comes one interval after the start, then one each interval after that.
	 */
	long  interval =  60*1000;
	DB db;
	/**
	 * Repeats remaining. This counter is not reset on restart, so a later start only gets what is
	 * left, and once it reaches 0 the next run stops the service again.
	 */
	int kol_repit = 10;
	Timer timer;
	boolean loginOK,CheckboxLikeSound, CheckboxVibro, CheckboxVoice, CheckboxSound;
	String tarif_subscribe, sub_days;
	SharedPreferences sPref;
	String tarif = "Demo";
	long[] vibrate = { 0, 100, 200, 300 };
	Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	private TextToSpeech mTTS;
	private String message_voice;
	private AccountManager mAccountManager;

	public ASTServiceRepeatNotice() {
		LOG_TAG = "Service Repeat";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		db = new DB(this);
		db.open();
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mAccountManager = AccountManager.get(this);
		//Загрузим из настроек тарифный план
		sPref=this.getSharedPreferences("system", MODE_PRIVATE);
		tarif = sPref.getString("tarif","Demo");
		if (!(tarif.equals("Light")) && !(tarif.equals("Premium")))
			tarif = sPref.getString("google_sub", "Demo");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//Тут будем читать из настроек то, что ждет
		mess_1 = sPref.getString("mess_1","");
		mess_2 = sPref.getString("mess_2","");
		LOG.d(LOG_TAG, "onStartCommand service");
		// Each start replaces the Timer, cancelling the old one and its thread.
		if (timer != null) timer.cancel();
		timer = new Timer();
		schedule();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		try{
			if(mTTS != null){
				mTTS.stop();
				mTTS.shutdown();
				LOG.d(LOG_TAG ,"TTS Destroyed");
			}
		}catch (Exception e){
			LOG.i("mTTS","  ловим ошибку");
		}
		super.onDestroy();
		if (tTask != null) tTask.cancel();
		if (timer != null) timer.cancel();
		db.close();
		LOG.d(LOG_TAG, "onDestroy");
	}

	@Override
	public IBinder onBind(Intent arg0) {
		LOG.d(LOG_TAG, "onBind");
		return null;
	}

	void schedule() {
		if (tTask != null) tTask.cancel();
		if (interval > 0) {
			tTask = new TimerTask() {
				@Override
				public void run() {
					///Пробуем остановить воспроизведение голоса
					try{
						if(mTTS != null){
							mTTS.stop();
							mTTS.shutdown();
							LOG.d(LOG_TAG ,"TTS Destroyed");
						}
					}catch (Exception e){
						LOG.i("mTTS","  ловим ошибку");
					}
					sendNotify_new(true, mess_1, mess_2);
					kol_repit--;
					LOG.d(LOG_TAG, "run AST Service Repeat Notify kol_repit: " + kol_repit + " mess_1 " + mess_1 + " mess_2 " + mess_2);
					if (kol_repit<=0) {
						// stopSelf only requests destruction, so onDestroy cancels the task and its
						// Timer later.
						stopSelf();
						///Пробуем остановить воспроизведение голоса
						try{
							if(mTTS != null){
								mTTS.stop();
								mTTS.shutdown();
								LOG.d(LOG_TAG ,"TTS Destroyed");
							}
						}catch (Exception e){
							LOG.i("mTTS","  ловим ошибку");
						}
					}

				}
			};
			timer.schedule(tTask, interval, interval);
		}
	}

	/**
	 * This is the same as the one-shot notification, but with no time-window, call-state or
	 * analytics checks. text is shown and voiceText is spoken.
	 */
	void sendNotify_new(boolean vibro_on, String text, String voiceText ) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		CheckboxLikeSound = prefs.getBoolean("like_sound", false);
		CheckboxVibro = prefs.getBoolean("vibro", false);
		CheckboxVoice = prefs.getBoolean("voice", true);
		CheckboxSound = prefs.getBoolean("sound", false);
		///Получаем вид текущего тарифного плана и до какого числа он действует
		tarif_subscribe = sPref.getString("tarif","");
		sub_days = sPref.getString("sub_days","");

		LOG.d(LOG_TAG,"tarif_subscribe: " + tarif_subscribe+ " sub_days: " + sub_days);

		LOG.v("alarm", "alarm voice text mess_1 : " + text);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
				.setSmallIcon(R.drawable.ic_notif)
				.setContentTitle(getResources().getString(R.string.new_message))
				.setContentText(text)
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis())
				.setLights(Color.BLUE, 1000, 300)
				.setChannelId("my_channel_01")
				;
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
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
		Notification notification = builder.build();
		// The same id as the one-shot service, so a repeat replaces the shown notification rather
		// than adding another.
		nm.notify(100500, notification);
		//проверяем статус телефона и ответ сервера на оповещение
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = am.getRingerMode();
		if (CheckboxVoice && !(voiceText.equals("null")) && ringerMode == AudioManager.RINGER_MODE_NORMAL) {
			message_voice = voiceText;
			LOG.v("mTTS", "alarm voice text: " + message_voice);
			try {
				mTTS = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						LOG.v("mTTS", "alarm voice text 2: " + message_voice);
						Locale locale = new Locale(db.get_locale());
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
						}
					}
				});
			} catch (Exception e) {
				LOG.i("mTTS", "  ловим ошибку");
			}
		}
	}

}
