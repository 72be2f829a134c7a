/*
 * Schedules periodic syncs from AlarmManager broadcasts that target this same receiver. Each
 * broadcast is handled in onReceive. It reads two daily time windows and the week-day settings
 * from default SharedPreferences, then checks whether the current time falls inside either window.
 * Inside a window it re-arms the repeating sync alarm (request code 1001) at that window's
 * interval and starts ASTServiceOneVoice. Outside both windows it either keeps a one-minute alarm
 * (FastRefresh) or only logs the next window start. With IntelectNotify off it cancels alarms. The
 * helper methods build broadcast PendingIntents with request codes 0, 10, 20 and 1001, so each
 * code is its own alarm slot.
 */
package ru.daldatia.assistant.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.daldatia.assistant.utils.LOG;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

    /**
     * Extra key that SetAlarm sets to FALSE and that setRestartReciver and setOnetimeTimerSync set
     * to TRUE.
     */
    public static final String ONE_TIME = "onetime";
    SharedPreferences prefs;
    boolean CheckboxNotify,CheckboxIntelectNotify;
    /**
     * Sync period in minutes, and fractions are allowed: 0.25 becomes 15 seconds once
     * setOnetimeTimerSync multiplies it by 60000.
     */
    double syncInterval,syncInterval_pic;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A partial wake lock keeps the CPU running while the checks and rescheduling in onReceive
        // are done, until the release at its end.
        PowerManager.WakeLock wl = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");
        wl.acquire();
        int day, time     ;
        boolean true_sync,true_sync_pic,beforeFinish;
        LOG.d("alarm", "отработка будильника  extras "+intent.getExtras());
        // Clock times in this method are compared as HHMM integers (hour*100+minute), so 07:30
        // becomes 730 and 23:59 becomes 2359.
        Calendar calendar = Calendar.getInstance(Locale.ROOT);
        // получение часов и минут
        time = calendar.get(Calendar.HOUR_OF_DAY)*100+calendar.get(Calendar.MINUTE);
//проверяем значения чекбоксов уведомлений об ошибках и интеллектуальных уведомлений
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        CheckboxNotify = prefs.getBoolean("isNotify", true);
        CheckboxIntelectNotify = prefs.getBoolean("IntelectNotify", true);
        LOG.d("alarm", "день недели "+ calendar.get(Calendar.DAY_OF_WEEK));
        LOG.d("alarm", "день недели bool "+ prefs.getBoolean("week_day_" + calendar.get(Calendar.DAY_OF_WEEK), true));

        //читаем время старта и окончания
        int hour = getHour(prefs.getString("start", "04:00"));
        // getHour and getMinute split on ':', so both "04:00" and "7:00" parse, giving 4/0 and
        // 7/0.
        int minute = getMinute(prefs.getString("start", "04:00"));
        int start = hour*100+minute;
        int finish = getHour(prefs.getString("finish", "23:59"))*100+getMinute(prefs.getString("finish", "23:59"));

        // Covers both plain and overnight windows: with start=2200 and finish=600, 2300 and 500 are
        // inside; with start=400 and finish=2359, 1200 is inside. Exactly finish is outside, exactly
        // start is inside.
        if (start > finish && time < finish || time > start && start > finish || start < finish && time > start && time < finish || time == start) {
            //текущее время в диапазоне основного интервала
            true_sync = true;
        }else{
            true_sync = false;
        }

        // The second window defaults to 7:00–22:00, which is 700 to 2200.
        int hourPic = getHour(prefs.getString("start_pic", "7:00"));
        int minutePic = getMinute(prefs.getString("start_pic", "7:00"));
        int startPic = hourPic*100+minutePic;
        int finishPic = getHour(prefs.getString("finish_pic", "22:00"))*100+getMinute(prefs.getString("finish_pic", "22:00"));
        LOG.d("alarm"," S "+start+" F "+finish+" C "+time + " F "+finish);

        // Picks which start the out-of-window log aims at. With start=400 and startPic=700, at 300
        // the second clause holds and at 2300 the third clause holds, so the main start is used.
        // At 500 no clause holds, so the second start is used. When both starts are equal, the
        // result is true only at exactly that minute.
        if(start > startPic && time > startPic || start>time && startPic>start || startPic!=start && time>startPic || time==start ){
            beforeFinish = true;
        }else{
            beforeFinish = false;
        }

        // текущее время позже обоих стартов - ближайшее событие будет завтра
        boolean afterStarts = time > startPic && time > start;

        // рабочий ли сегодня день недели
        day = calendar.get(Calendar.DAY_OF_WEEK);
        // Keys are week_day_1 to week_day_7, following Calendar.DAY_OF_WEEK from SUNDAY=1 to
        // SATURDAY=7, and an unset day counts as a work day.
        boolean workDay  = prefs.getBoolean("week_day_" + day, true);
        String weekDays = prefs.getString("week_days","");
        boolean noWeekDays = false ;
        if(weekDays.equals("")) {
            noWeekDays = true;
        }
        // если дни недели не выбраны - выходные считаются нерабочими
        if (noWeekDays && (day == Calendar.SUNDAY || day == Calendar.SATURDAY)) workDay = false;
        LOG.d("alarm", "bool week_day:" + workDay + " day:" + day);

        // Only the second window is gated by the work-day check; the main window applies every
        // day.
        if (workDay && (startPic > finishPic && time < finishPic || time > startPic && startPic > finishPic || startPic < finishPic && time > startPic && time < finishPic || time == startPic)) {
            //текущее время в диапазоне второго интервала
            true_sync_pic= true;
        }else{
            true_sync_pic = false;
        }

        //проверка включена ли постоянная частота
        boolean FastRefresh = prefs.getBoolean("FastRefresh",false);

        LOG.d("alarm","FastRefresh: "+FastRefresh);



// проверка включены ли интеллектуальные уведомления
        if(CheckboxIntelectNotify) {
            LOG.d("alarm", "CheckboxNotify = true"); //intelect. notificaions on.
// Проверка времени, если попали в диапазон -ставим на постоянную частоту
            if(true_sync==false && true_sync_pic==false) {
                // если не попали в диапазон - вычисляем ближайшее событие
                if (FastRefresh) {
                    //обновляем на постоянном интервале
                    syncInterval = 1;
                    // In FastRefresh mode outside both windows, a one-minute repeating alarm is
                    // kept, but the sync service is not started.
                    setOnetimeTimerSync(context, syncInterval);
                    LOG.d("alarm","сработал будильник (активное приложение)");
                    LOG.d("alarm", "ставим будильник (активное приложение) интервал: " + syncInterval);
                }else {
                    LOG.d("alarm", "true_sync || true_sync_pic = false");
                    // The target is the main start by default, or the second start when
                    // beforeFinish is false.
                    int alarmHour = hour, alarmMinute = minute;
                    if (!beforeFinish) {
                        alarmMinute = minutePic;
                        alarmHour = hourPic;
                    }

                    Calendar now = Calendar.getInstance(Locale.ROOT);
                    // Once both starts have passed today, the target moves to tomorrow. For
                    // example, at 2300 with start 04:00 the target becomes tomorrow at 04:00.
                    if (afterStarts) {
                        now.add(Calendar.DATE, 1);
                    }
                    now.set(Calendar.HOUR_OF_DAY, alarmHour);
                    now.set(Calendar.MINUTE, alarmMinute);
                    now.set(Calendar.SECOND, 0);

                    SimpleDateFormat df = new SimpleDateFormat(" yyyy-MM-dd HH:mm:ss E", Locale.ROOT);

                    // This branch sets no alarm; the computed moment is only written to the log.
                    LOG.d("alarm", "ставим будильник на будущее: " + df.format(now.getTimeInMillis()) + " текущий день недели: " + now.get(Calendar.DAY_OF_WEEK));


                }
            }else{
                LOG.d("alarm", "true_sync || true_sync_pic = true");
                //следующая итерация будильников
                StringBuilder sb = new StringBuilder();

                // Later assignments win here. The second window's interval replaces the main one,
                // and FastRefresh replaces both. For example, at 1200 with the default windows
                // both flags are true, so syncInterval becomes 0.25.
                if (true_sync) syncInterval = Double.parseDouble(prefs.getString("syncInterval", "5"));
                if (true_sync_pic)  syncInterval= Double.parseDouble(prefs.getString("syncInterval_pic", "0.25"));
                if (FastRefresh)  syncInterval= Double.parseDouble(prefs.getString("syncInterval_pic", "0.25"));

                // The 1001 alarm is re-armed from now on every in-window broadcast, so its first
                // firing is always one interval after this tick.
                setOnetimeTimerSync(context, syncInterval); //вторым значением передаем минуты
                if (FastRefresh) sb.append(" (активное приложение) ");
                LOG.d("alarm", "сработал будильник " + sb.append("одноразовый: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss E", Locale.ROOT).format(new Date())) + "; интервал: "+syncInterval);
                // The sync service is started on every broadcast that falls inside a window.
                context.startService(new Intent(context, ASTServiceOneVoice.class)); // Если включены уведомления - запускаем сервис


            }
        }else{
//если интеллектуальных уведомлений нет - отменяем все события
            CancelAlarm(context);
        }

        // Releases the wake lock taken at the top of onReceive.
        wl.release();
    }




    /**
     * If the string has no ':', the whole string is parsed as the hour, while getMinute then
     * throws ArrayIndexOutOfBoundsException.
     */
    public static int getHour(String source){
        return Integer.parseInt(source.split(":")[0]);
    }

    public static int getMinute(String source){
        return Integer.parseInt(source.split(":")[1]);
    }

//воспомогательные методы для корректной работы будильника

   public void SetAlarm(Context context)
    {
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmManagerBroadcastReceiver.class);
        i.putExtra(ONE_TIME, Boolean.FALSE);
        // Request code 0 is also used by setOnetimeTimer, setRestartReciver and CancelAlarm.
        // Extras are not part of PendingIntent matching, so all of them address one alarm, and
        // each new set replaces the one before.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        // Fires once, 60 seconds from now.
        am.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+(1000*60),pi); // Millisec * Second * Minute

    }

    public void CancelAlarm(Context context)
    {
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        // Cancels the request-code-0 alarm and the repeating sync alarm 1001 (made with the flags of
        // setOnetimeTimerSync); the daily alarms with codes 10 and 20 are untouched.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        alarmManager.cancel(PendingIntent.getBroadcast(context, 1001, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));

    }

    public void setOnetimeTimer(Context context){
        AlarmManager am =( AlarmManager ) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmManagerBroadcastReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        LOG.d("alarm", "устанавливаем предстартовый будильник на "+new SimpleDateFormat(" yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(System.currentTimeMillis() + 30000));
        // Fires once, 30 seconds from now, in the same request-code-0 slot with no ONE_TIME extra.
        am.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+30000, pi);
    }

    public void setRestartReciver(Context context, Calendar calendar){
        AlarmManager am =( AlarmManager ) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmManagerBroadcastReceiver.class);
        i.putExtra(ONE_TIME, Boolean.TRUE);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        // A one-shot alarm at the caller's chosen moment, in the shared request-code-0 slot.
        am.set(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(), pi);

    }

    /**
     * Registers a daily repeating alarm at the main start time. If that minute has already passed
     * today, the first firing moves to tomorrow: at 0530 with start 04:00, it is set for tomorrow
     * at 04:00. At exactly the start minute it stays today, with seconds set to 0.
     */
    public void setStart(Context context){
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Calendar calendar = Calendar.getInstance(Locale.ROOT);

        int time = calendar.get(Calendar.HOUR_OF_DAY)*100+calendar.get(Calendar.MINUTE);

        int hour = getHour(prefs.getString("start", "04:00"));
        int minute = getMinute(prefs.getString("start", "04:00"));
        calendar.set(Calendar.HOUR_OF_DAY,hour );
        calendar.set(Calendar.MINUTE,minute);
        calendar.set(Calendar.SECOND,0);

        int s = hour*100+minute;

        if(time>s){
            calendar.add(Calendar.DATE,1);
        }

        AlarmManager am =( AlarmManager ) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmManagerBroadcastReceiver.class);
        i.putExtra("alarm", "setStart");
        // Request code 10 keeps this daily alarm apart from the 0 and 1001 slots, so CancelAlarm
        // leaves it in place.
        PendingIntent pi = PendingIntent.getBroadcast(context, 10, i, 0);
        am.setRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);

    }

    /**
     * The same scheduling as setStart, but for the second window's start (default 7:00) using
     * request code 20. It uses the default-locale Calendar.
     */
    public void setStartPic(Context context){
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Calendar calendar = Calendar.getInstance();

        int time = calendar.get(Calendar.HOUR_OF_DAY)*100+calendar.get(Calendar.MINUTE);

        int hour = getHour(prefs.getString("start_pic", "7:00"));
        int minute = getMinute(prefs.getString("start_pic", "7:00"));
        calendar.set(Calendar.HOUR_OF_DAY,hour );
        calendar.set(Calendar.MINUTE,minute);
        calendar.set(Calendar.SECOND,0);

        int s = hour*100+minute;

        if(time>s){
            calendar.add(Calendar.DATE,1);
        }

        AlarmManager am =( AlarmManager ) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmManagerBroadcastReceiver.class);
        i.putExtra("alarm", "setStartPic");
        // Request code 20 separates this daily alarm from setStart's code 10, so the two starts do
        // not replace each other.
        PendingIntent pi = PendingIntent.getBroadcast(context, 20, i, 0);
        am.setRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);

    }

    /**
     * Despite the name, this registers a repeating alarm. The interval in minutes is converted to
     * milliseconds: 5 gives 300000 and 0.25 gives 15000. The first firing is one full interval
     * from now.
     */
    public void setOnetimeTimerSync(Context context, double syncInterval){

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean serviceEnabled = prefs.getBoolean("start_service", true);
        AlarmManager am =( AlarmManager ) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmManagerBroadcastReceiver.class);
        i.putExtra(ONE_TIME, Boolean.TRUE);

        PendingIntent pi;
        // From Android S onward a mutability flag is required, and FLAG_MUTABLE is used. Earlier
        // versions use FLAG_UPDATE_CURRENT so the existing PendingIntent takes the new extras.
        // CancelAlarm builds its 1001 intent with matching flags so the cancel finds this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getBroadcast(context, 1001, i, PendingIntent.FLAG_MUTABLE);
        }else {
            pi = PendingIntent.getBroadcast(context, 1001, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // When the start_service preference is false, the 1001 sync alarm is cancelled instead of
        // armed.
        if(serviceEnabled){
            long firstMillis =  System.currentTimeMillis();
            long intendedTime = firstMillis + (int)(syncInterval*60*1000);
            am.setRepeating( AlarmManager.RTC_WAKEUP, intendedTime, (int)(syncInterval*60*1000), pi);
            LOG.d("alarm","service start");
        } else { am.cancel(pi);
            LOG.d("alarm","service didn't start");}


    }

}
