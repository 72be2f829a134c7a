/*
 * Wraps the app's local SQLite database and its HTTP exchanges with the backend. Query methods
 * return Cursors over the signals, signal_arch, notify, seccode, favorites, pl, pl_lib and trade
 * tables. Sync methods POST form data with the user's login and hashed password, keep only the
 * last line of the reply, and rewrite local tables from its JSON array inside one transaction.
 * open() or read() must run before any query so mDB is set, and sync methods reopen the handle if
 * close() was called. Preference-backed helpers decide tariff and banner display, resolve the
 * interface language, and build the device identity that get_user registers. The static loginOK
 * flag, the "system" preferences and the Constants_app update timestamps are the state these
 * methods share.
 */
package ru.daldatia.assistant;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.daldatia.assistant.globals.Constants_app;
import ru.daldatia.assistant.utils.EmulatorDetector;
import ru.daldatia.assistant.utils.LOG;

public class DB {
    // Имена колонок, которые будут использоваться
    // и в методах SQLiteDatabase, и в итоговом курсоре
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_READED = "readed";
    public static final String COLUMN_FULL_NAME = "full_name";
    public static final String COLUMN_SECCODE = "seccode";
    public static final String COLUMN_SECCODE_TRANS = "seccode_trans";
    public static final String COLUMN_SECTION = "section";
    public static final String COLUMN_COMMENT = "comment";
    public static final String COLUMN_PRICE = "price";
    public static final String COLUMN_PERCENT = "percent";
    public static final String COLUMN_NORMAL_DATE = "normal_date";
    public static final String COLUMN_DATETIME = "datetime";
    public static final String COLUMN_MESSAGE = "message";
    /**
     * Column name for the alert age field that pl and pl_lib share; the sync methods use it both
     * in the insert statements and as the JSON key.
     */
    public static final String AGE = "age";

    private static final String DB_NAME = "myDB";
    /**
     * Raising this number makes DBHelper.onUpgrade drop and rebuild every table except favorites,
     * which it keeps when the old version is 55 or later. All synced data is then empty until the
     * next sync calls refill it.
     */
    private static final int DB_VERSION = 56;

    /**
     * Base URL for every sync endpoint; each network method appends its script name, so get_pl.php
     * is requested as site_android + "get_pl.php".
     */
    private static final String site_android = Constants_app.domain + "/android/";
    /**
     * Static, so every DB instance and every thread shares this one flag. Each network method sets
     * it to false on entry and returns what it holds on exit, so its value after a call reflects
     * the most recently finished call anywhere in the process.
     */
    private static Boolean loginOK = false;


    // Переменная для работы с базой данных
    private SQLiteDatabase mDB;
    private final Context mCtx;
    private DBHelper dbHelper;

    /**
     * Most methods reassign this to the "system" preferences file just before reading it, so it
     * does not depend on anything set up in the constructor.
     */
    SharedPreferences sPref;
    /**
     * Static holder for the raw reply line of the last get_user call. It is reset to empty at the
     * start of each call and returned at the end.
     */
    private static String DemoUser="";

    boolean CheckboxICQ,CheckboxEmail;

    private static final String TAG = "DB_PL";

    private AccountManager mAccountManager;
    /**
     * Only stores the context. No database is opened until open() or read() is called.
     */
    public DB(Context ctx) {
        mCtx = ctx;
    }

    final String LOG_TAG = "DB";

    /**
     * Walks every running service that ActivityManager reports and compares fully qualified class
     * names exactly, returning true on the first match.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                LOG.d(LOG_TAG, "Service already running");
                return true;
            }
        }
        LOG.d(LOG_TAG, "Service running");
        return false;
    }

    /**
     * Reads the "theam" key from the default preferences, with an empty default, and logs it.
     */
    public void set_theam(){
        SharedPreferences my_pref = PreferenceManager.getDefaultSharedPreferences(mCtx);
        String theam = my_pref.getString("theam", "");
        LOG.v(LOG_TAG, "Theam : " + theam);

        theam.equals("Dark");
    }

    /**
     * Returns the first fixed label when the reported state is none of idle, ringing or off-hook.
     * It returns the second fixed label for any of those three states, and an empty string when no
     * TelephonyManager is available.
     */
    public static String getCallState(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int state = tm.getCallState();
            if (state != TelephonyManager.CALL_STATE_IDLE
                    && state != TelephonyManager.CALL_STATE_RINGING
                    && state != TelephonyManager.CALL_STATE_OFFHOOK) {
                return "\u7535\u8bdd\u72b6\u6001[CallState]: \u672a\u77e5";
            }
            return "\u7535\u8bdd\u72b6\u6001[CallState]: \u65e0\u6d3b\u52a8";
        }
        return "";
    }

    /**
     * True only while the phone is ringing. Any Throwable from the telephony service, such as a
     * missing permission, is caught, logged and reported as false.
     */
    public boolean isIncomingCall(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Log.d(TAG, "phone state:" + tm.getCallState());
            return tm.getCallState() == TelephonyManager.CALL_STATE_RINGING;
        } catch (Throwable e) {
            LOG.e(TAG, "Failed phone state");
            return false;
        }
    }

    /**
     * Takes the text before the first colon, so "09:30" gives 9. Input without a colon is parsed
     * whole, and non-numeric text throws NumberFormatException.
     */
    public static int getHour(String time) {
        return Integer.parseInt(time.split(":")[0]);
    }

    /**
     * Takes the text after the first colon, so "09:30" gives 30. Input without a colon throws
     * ArrayIndexOutOfBoundsException because the split yields only one element.
     */
    public static int getMinute(String time) {
        return Integer.parseInt(time.split(":")[1]);
    }

    /**
     * Returns every row and column of the week table, unsorted, from the current handle.
     */
    public Cursor getWeek() {
        return mDB.query("week", null, null, null, null, null, null);
    }

    /**
     * Stores the checkbox state as 1 or 0 in the chk column of the week row whose _id matches; an
     * unknown id changes nothing.
     */
    public void changeRec(int id , boolean checked) {
        ContentValues cv = new ContentValues();

        cv.put("chk", checked?1:0);
        mDB.update("week", cv, "_id = " + id, null);

    }

    /**
     * Synchronized, so concurrent callers cannot build trackers at the same time. Each call asks
     * GoogleAnalytics for a new Tracker configured from R.xml.analytics and returns null if that
     * throws, so callers must check for null, as get_user does.
     */
    public synchronized Tracker getTracker() {
        try {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(mCtx);
            return analytics.newTracker(R.xml.analytics);
        } catch (Exception e) {
            LOG.e(TAG, "Failed to initialize Google Analytics V4");
        }
        return null;
    }

    /**
     * The threshold is strict: a smallest width of 601dp counts as a tablet, while exactly 600dp
     * does not.
     */
    public boolean isTablet(Context context) {
        boolean isTabletMode = context.getResources().getConfiguration().smallestScreenWidthDp > 600;
        LOG.d(LOG_TAG, "isTabletMode: ScreenWidthDp = "+context.getResources().getConfiguration().smallestScreenWidthDp);
        return isTabletMode;
    }

    /**
     * The site tariff stored under "tarif" wins unless it is "Demo". In that case the Google
     * subscription value under "google_sub" is used instead, except on an emulator, where the
     * result is forced back to "Demo". Example: tarif "Demo" and google_sub "Premium" on a real
     * device give "Premium".
     */
    public String get_tarif() {

        String result = "Demo";
        sPref = mCtx.getSharedPreferences("system", Context.MODE_PRIVATE);

        result = sPref.getString("tarif", "Demo");
        LOG.d(LOG_TAG, "tarif 1" + result);

        if(result.equals("Demo")){
            String google = sPref.getString("google_sub", "Demo");
            if (EmulatorDetector.isEmulator())
                result = "Demo";
            else
                result = google;
            LOG.d(LOG_TAG, "tarif 2" + result);
        }
        LOG.d(LOG_TAG, "tarif 3" + result);
        return result;
    }

    /**
     * Returns true only when the site tariff is "Demo", the Google subscription is also "Demo" or
     * the device is an emulator, and the server-sent "banner" flag is not "0". Example: tarif
     * "Gold" leaves saved_google empty, so the result is false. Tarif "Demo" with google_sub unset
     * falls back to "Premium", which also gives false.
     */
    public boolean get_banner() {


        boolean result = false;
        String saved_tarif = "Demo";
        // Stays empty unless the site tariff is "Demo", so any paid site tariff fails the "Demo"
        // comparison below and hides the banner.
        String saved_google = "";


        sPref = mCtx.getSharedPreferences("system", Context.MODE_PRIVATE);
        saved_tarif = sPref.getString("tarif", "Demo");
          LOG.d(LOG_TAG, " ---------------- Site tarif: " + saved_tarif);


        if(saved_tarif.equals("Demo")){
              // The default here is "Premium", unlike get_tarif's "Demo", so a device that never
              // stored a Google subscription shows no banner unless it is an emulator.
              saved_google = sPref.getString("google_sub", "Premium");
            if (EmulatorDetector.isEmulator())
                saved_google = "Demo";
              LOG.d(LOG_TAG, " ---------------- Google tarif: " + saved_google);
        }

        if (saved_google.equals("Demo") ) {
            result = true;
        } else {
            result = false;
        }
        // get_user stores this flag from the server. "0" switches the banner off whatever the
        // tariff says, and the default "1" leaves the tariff decision in place.
        if(sPref.getString("banner", "1").equals("0")){
            result = false;
        }

          LOG.d(LOG_TAG, " ---------------- Banner " + result);

        return result;
    }
    /**
     * Makes the same tariff decision as get_banner, but reads the server override from
     * "banner_int_start": a stored "0" suppresses this interstitial regardless of tariff.
     */
    public boolean get_banner_int_start() {


        boolean result = false;
        String saved_tarif = "Demo";
        String saved_google = "";

        sPref = mCtx.getSharedPreferences("system", Context.MODE_PRIVATE);
        saved_tarif = sPref.getString("tarif", "Demo");
          LOG.d(LOG_TAG, " ---------------- Site tarif: " + saved_tarif);


        if(saved_tarif.equals("Demo")){
              saved_google = sPref.getString("google_sub", "Premium");
            if (EmulatorDetector.isEmulator())
                saved_google = "Demo";

              LOG.d(LOG_TAG, " ---------------- Google tarif: " + saved_google);
        }

        if (saved_google.equals("Demo") ) {
            result = true;
        } else {
            result = false;
        }

          // The override is read twice, once for the log and once for the check; both reads use
          // the same key and default.
          LOG.d(LOG_TAG, " ---------------- sPref.getString(banner_int_start) " + sPref.getString("banner_int_start", "1"));
        if(sPref.getString("banner_int_start", "1").equals("0")){
            result = false;
        }

          LOG.d(LOG_TAG, " ---------------- start Banner " + result);
        return result;
    }
    /**
     * Same tariff decision as get_banner, with the server override taken from "banner_int_close"
     * instead of "banner".
     */
    public boolean get_banner_int_close() {

        boolean result = false;
        String saved_tarif = "Demo";
        String saved_google = "";

        sPref = mCtx.getSharedPreferences("system", Context.MODE_PRIVATE);
        saved_tarif = sPref.getString("tarif", "Demo");
          LOG.d(LOG_TAG, " ---------------- Site tarif: " + saved_tarif);


        if(saved_tarif.equals("Demo")){
              saved_google = sPref.getString("google_sub", "Premium");
            if (EmulatorDetector.isEmulator())
                saved_google = "Demo";
              LOG.d(LOG_TAG, " ---------------- Google tarif: " + saved_google);
        }

        if (saved_google.equals("Demo") ) {
            result = true;
        } else {
            result = false;
        }

          LOG.d(LOG_TAG, " ---------------- sPref.getString(banner_int_close) " + sPref.getString("banner_int_close", "1"));
        if(sPref.getString("banner_int_close", "1").equals("0")){
            result = false;
        }

          LOG.d(LOG_TAG, " ---------------- close Banner " + result);
        return result;
    }
    /**
     * Same tariff decision as get_banner, with the server override taken from "banner_int_chart";
     * "0" there turns this interstitial off.
     */
    public boolean get_banner_int_chart() {

        boolean result = false;
        String saved_tarif = "Demo";
        String saved_google = "";

        sPref = mCtx.getSharedPreferences("system", Context.MODE_PRIVATE);
        saved_tarif = sPref.getString("tarif", "Demo");
          LOG.d(LOG_TAG, " ---------------- Site tarif: " + saved_tarif);


        if(saved_tarif.equals("Demo")){
              saved_google = sPref.getString("google_sub", "Premium");
            if (EmulatorDetector.isEmulator())
                saved_google = "Demo";
              LOG.d(LOG_TAG, " ---------------- Google tarif: " + saved_google);
        }

        if (saved_google.equals("Demo") ) {
            result = true;
        } else {
            result = false;
        }
        if(sPref.getString("banner_int_chart", "1").equals("0")){
            result = false;
        }

          LOG.d(LOG_TAG, " ---------------- chart " + result);
        return result;
    }

    // Подключение к базе
    public void open() {
        // Builds a new helper on each call. getWritableDatabase runs DBHelper.onCreate on a fresh
        // file, or onUpgrade when the stored version is below DB_VERSION. If opening fails the
        // error is only logged and mDB keeps its previous value.
        dbHelper = new DBHelper(mCtx, DB_NAME, null, DB_VERSION);
        try {
            mDB = dbHelper.getWritableDatabase();
        } catch (Exception ex) {
            LOG.e("Error opening DB");
        }

    }

    public void read() {
        // Same as open() but goes through getReadableDatabase. A failure is logged and leaves mDB
        // unchanged.
        dbHelper = new DBHelper(mCtx, DB_NAME, null, DB_VERSION);
        try {
            mDB = dbHelper.getReadableDatabase();
        } catch (Exception ex) {
            LOG.e("Error opening DB");
        }

    }

    // Отключение от базы
    public void close() {
        // Closes only the helper created by the most recent open() or read(), and does nothing if
        // neither has run.
        if (dbHelper!=null) dbHelper.close();
    }


    // Получение всех данных таблицы table
    public Cursor getAllData(String table) {
        // Sorts by seccode descending, so the given table must have a seccode column. Any SQL
        // error is printed and null is returned, which callers have to handle.
        Cursor result =null;
        try {
            result = mDB.query(table, null, null, null, null, null,COLUMN_SECCODE + " DESC" );

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    // Получение списка кодов бумаг таблицы table
    public Cursor getAllDataGroup(String table) {
        Cursor result =null;
        try {
            // DISTINCT collapses repeated codes into one row each. The table name is concatenated
            // into the SQL text, so it must be one of the schema's table names. Returns null on
            // error.
            result = mDB.rawQuery("SELECT DISTINCT "+COLUMN_SECCODE+" FROM " + table, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    public Cursor getAllSignals(String table) {
        Cursor result =null;

        sPref = mCtx.getSharedPreferences("system", Context.MODE_PRIVATE);
        // get_user stores this id from the server reply; until then it is empty and the unfiltered
        // query below is used.
        String userId = sPref.getString("userid", "");

        try {
            if (userId.isEmpty()) {
                result = mDB.rawQuery("SELECT * FROM " + table + " ORDER BY "+COLUMN_ID+" DESC", null);
            } else {
                // With a stored user id, only that user's rows are returned; without one, every
                // row is returned. Both cases list the newest _id first. The id is placed into the
                // SQL unquoted, exactly as the server sent it.
                result = mDB.rawQuery("SELECT * FROM " + table +" where user="+userId+ " ORDER BY "+COLUMN_ID+" DESC", null);
                 }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // update btn f
    public void onBtnClick(int id, String disable) {
        // The disable value is quoted as text in the statement. After the update,
        // seccode_fly_update is stamped with the current time even if the update failed.
        LOG.v("DB", "UPDATE pl set disable='" + disable + "' WHERE _id = " + id);
        try {
            mDB.execSQL("UPDATE pl set disable='" + disable + "' WHERE _id = " + id);
        }catch (Exception e) {
            Log.e(TAG, "Error UPDATE DB pl ", e);
        }
        Constants_app.seccode_fly_update = System.currentTimeMillis();
    }

    // Получение всех данных таблицы pl вместе с текущей ценой
    public Cursor getAllDataPL(String table) {
        Cursor result =null;
        try {
            // Joins each alert to its instrument by matching pl.seccode against the upper-cased
            // seccode_trans, so alerts whose code has no seccode row drop out. Each row carries
            // the current instrument price as real_price and is ordered by code, then by alert
            // price from high to low.
            result = mDB.rawQuery("SELECT pl.age,pl.datetime, pl._id, pl.seccode, pl.comment,pl.price,pl.flag, pl.disable, seccode.price as real_price FROM pl INNER JOIN seccode ON pl.seccode = upper(seccode.seccode_trans) ORDER BY pl.seccode ASC, pl.price DESC", null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public Cursor getAllDataPLLib(String table) {
        Cursor result =null;
        try {
            // Lists the whole given table with the newest _id first; returns null on SQL error.
            result = mDB.rawQuery("SELECT * FROM " + table + " ORDER BY "+COLUMN_ID+" DESC", null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public Cursor getListSection(String table) {
        // GROUP BY returns each distinct section once. Unlike the neighbouring queries, any SQL
        // error propagates to the caller.
        return mDB.rawQuery("SELECT "+COLUMN_SECTION+" FROM " + table + " GROUP BY "+COLUMN_SECTION, null);
    }

    public Cursor getSectionSeccode(String table) {
        sPref = mCtx.getSharedPreferences("system", Context.MODE_PRIVATE);
        // The section is taken from the "section" key of the system preferences and bound as a
        // parameter, so an unset key matches only rows whose section is the empty string.
        String section = sPref.getString("section", "");

        return mDB.rawQuery("SELECT * FROM " + table +" WHERE "+COLUMN_SECTION+" = ?", new String[]{section});
    }

    // sections - одна, две или три секции через запятую
    public Cursor getSeccode(String table, String sections) {
        String[] section_zapros;
        Cursor result =null;
        // The list is split on commas, and each part is bound as its own parameter. An empty
        // string still splits into one element and runs the single-section query with ''. Four or
        // more parts match no branch below, so null is returned, the same as on an SQL error.
        section_zapros = sections.split(",");

        if(section_zapros.length == 1) {
            try {
                // With one part, the whole sections string is bound. Example: "A" queries section
                // = 'A', while "A,B" goes to the two-placeholder query below.
                result = mDB.rawQuery("SELECT * FROM " + table + " WHERE " + COLUMN_SECTION + " = ? ORDER BY " + COLUMN_SECCODE + " ASC", new String[]{sections});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        if(section_zapros.length==2) {
            try {
                result = mDB.rawQuery("SELECT * FROM " + table + " WHERE " + COLUMN_SECTION + " = ? or " + COLUMN_SECTION + " = ? ORDER BY " + COLUMN_SECCODE + " ASC", new String[]{section_zapros[0], section_zapros[1]});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(section_zapros.length==3){
            try {
                result = mDB.rawQuery("SELECT * FROM " + table + " WHERE " + COLUMN_SECTION + " = ? or " + COLUMN_SECTION + " = ? or " + COLUMN_SECTION + " = ? ORDER BY " + COLUMN_SECCODE + " ASC", new String[]{section_zapros[0], section_zapros[1], section_zapros[2]});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    // Получение списка кодов избранного
    public Cursor ListFavorites() {
        // Returns only the seccode_trans of each favorite, in storage order rather than by sort.
        return mDB.rawQuery("SELECT "+COLUMN_SECCODE_TRANS+" FROM favorites", null);
    }

    public Cursor getFavorites() {
        // Favorites supply only membership and order here: price, percent and the other market
        // fields come from the joined seccode row. A favorite whose seccode_trans is missing from
        // seccode is therefore not returned. The _id column is the seccode _id, which equals the
        // favorites _id for rows copied by add_fav_item.
        return mDB.rawQuery("SELECT seccode._id, seccode.seccode_trans,seccode.seccode, seccode.section,seccode.full_name, seccode.price, seccode.pips," +
                "seccode.percent, seccode.time,   seccode.flag,favorites.sort  " +
                "FROM seccode " +
                "inner join favorites on seccode.seccode_trans = favorites.seccode_trans " +
                "ORDER BY favorites.sort ASC", null);
    }

    public Cursor getTrade() {
        // Joins each trade to its instrument by seccode_id. The instrument's price, go,
        // step_price, price_step and section are exposed as sc_price, _go, _step_price,
        // _price_step and _section, so they do not collide with trade columns such as price. Rows
        // are ordered by datetime, newest first.
        return mDB.rawQuery("SELECT trade.*,seccode.price as sc_price,seccode.go as _go," +
                "seccode.step_price as _step_price,seccode.price_step as _price_step,seccode.section as _section  " +
                "FROM trade " +
                "inner join seccode on seccode._id = trade.seccode_id " +
                " ORDER BY trade."+DB.COLUMN_DATETIME+" DESC", null);
    }

    /**
     * Renumbers favorites.sort to 1..n in the current sort order, closing any gaps: sorts 2, 5 and
     * 9 become 1, 2 and 3. Each update matches on the _id column from getFavorites, which is the
     * seccode _id that the copied favorite shares.
     */
    public void resort_fav() {
        Cursor fav =getFavorites();
        int indexColIndex = 0;
        int c = 0;
        int i = 0;
        int count = 0;
        if (fav.moveToFirst()) {
            // определяем номера столбцов по имени в выборке
             indexColIndex = fav.getColumnIndex(COLUMN_ID);

            // c only counts down for the log line; the value actually written is i, which runs
            // from 1 upward.
            c=fav.getCount();
            count=fav.getCount();
            do {
                i++;
                c--;
                LOG.v("DB", "count:" + count + " i : " + c + " indexColIndex " + fav.getString(indexColIndex));
                mDB.execSQL("UPDATE favorites set sort='" + i + "' WHERE _id = " + fav.getString(indexColIndex));
                LOG.v("DB", "UPDATE favorites set sort='" +i+ "' WHERE _id = " + fav.getString(indexColIndex));
            } while (fav.moveToNext());
        }
    }


    // Список кодов избранного через запятую
    public String get_list_favorites() {
        int indexColIndex = 0;
        String list_seccode = "";
        Cursor fav =getFavorites();
        // Each code is followed by a comma, so two favorites give "A,B," and none give an empty
        // string.
        if (fav.moveToFirst()) {
            // определяем номера столбцов по имени в выборке
            indexColIndex = fav.getColumnIndex(COLUMN_SECCODE_TRANS);
            do {
                list_seccode=list_seccode+fav.getString(indexColIndex)+",";
            } while (fav.moveToNext());
        }

        fav.close();
        return list_seccode;
    }


    public String get_list_seccode() {
        int indexColIndex = 0;
        String list_seccode = "";
        Cursor seccode =getTablesSeccode();
        // Uses the same comma-terminated format as get_list_favorites, but over getTablesSeccode,
        // which covers favorites, pl and trade. replace_favorites_optimum_new sends this string as
        // list_seccode.
        if (seccode.moveToFirst()) {
            // определяем номера столбцов по имени в выборке
            indexColIndex = seccode.getColumnIndex(COLUMN_SECCODE);
            do {
                list_seccode=list_seccode+seccode.getString(indexColIndex)+",";
            } while (seccode.moveToNext());
        }

        seccode.close();
        return list_seccode;
    }

    public Cursor getTablesSeccode() {
        Cursor result =null;
        try {
            // UNION removes duplicates across the three sources. Trade codes are upper-cased
            // first, so "abc" in trade and "ABC" in pl yield a single entry. Returns null on SQL
            // error.
            result = mDB.rawQuery("SELECT DISTINCT "+COLUMN_SECCODE_TRANS+" as "+COLUMN_SECCODE+" FROM favorites " +
                    "Union SELECT "+COLUMN_SECCODE+" as "+COLUMN_SECCODE+" FROM pl " +
                    "Union SELECT upper("+COLUMN_SECCODE+") as "+COLUMN_SECCODE+" FROM trade",null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    // login - имя аккаунта, password - md5 пароля
    public String user(String field) {
        String result = "";
        mAccountManager = AccountManager.get(mCtx);
        Account[] accounts = mAccountManager.getAccountsByType("ru.daldatia");
        if(accounts.length > 0) {
            if (field.contains("login")) {
                // Only the first account of this type is used, even when several exist.
                result = accounts[0].name;
            }
            if (field.contains("password")) {
                result = md5(mAccountManager.getPassword(accounts[0]));

            }

        }else{

            sPref = mCtx.getSharedPreferences("system", Context.MODE_PRIVATE);
            if (field.contains("login")) {
                result = sPref.getString("DemoUser", "");
            }else{
                result="";
            }
            if (field.contains("password")) {
                LOG.d(LOG_TAG, "db_pl : password requested");
                // get_user stores the raw wifiMac() string under "password", so this hash equals
                // the uniq value get_user sends, as long as the device identifiers have not
                // changed.
                result = md5(sPref.getString("password", ""));
                 }


        }return result;
    }

    public String wifiMac() {

        // Without READ_PHONE_STATE the method returns "0", and get_user then hashes that constant
        // string.
        int permission =mCtx.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);
        LOG.d(LOG_TAG, "wifiMac : " +permission);

        if(permission==PackageManager.PERMISSION_GRANTED) {
            String androidId = "";
            String deviceId = "";
            WifiManager wifiMan = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();


                androidId = Settings.Secure.getString(mCtx.getContentResolver(), Settings.Secure.ANDROID_ID);
                final TelephonyManager tm =(TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = tm.getDeviceId();

            // The Wi-Fi MAC, ANDROID_ID and telephony device id are joined with no separators.
            // get_user hashes this string into uniq and also stores it raw as the demo password.
            String macAddress = wifiInf.getMacAddress()+androidId+deviceId;
            if (macAddress == null) {
                macAddress = null;
                try {
                    Class<?> c = Class.forName("android.os.SystemProperties");
                    Method get = c.getMethod("get", String.class, String.class);
                    macAddress = (String) (get.invoke(c, "ro.serialno", "unknown"));
                } catch (Exception ignored) {
                }
            }
            return macAddress;
        }else{
            return "0";
        }
    }


    /**
     * Returns only the Wi-Fi MAC. When the platform reports none, it reads the ro.serialno system
     * property by reflection, with "unknown" as that property's default, and returns null if
     * reflection fails. get_user hashes the result as uniq_old.
     */
    public String wifiMac_old() {
        WifiManager wifiMan = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        String macAddress = wifiInf.getMacAddress();
        if (macAddress == null) {
            macAddress = null;
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class, String.class);
                macAddress = (String) (get.invoke(c, "ro.serialno", "unknown"));
            } catch (Exception ignored) {
            }
        }
        return macAddress;
    }

    public int get_id_seccode_trade(long id, String column) {
        int result = 0;
        Cursor cur = null;
        // Only seccode_id, quantity and operation are selected, so column must be one of those;
        // any other name has no index in the cursor.
        cur = mDB.rawQuery("SELECT seccode_id,quantity,operation FROM trade where _id=" + id, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                result = cur.getInt(cur.getColumnIndex(column));
                // For "quantity", a SELL operation flips the sign, so 5 units sold return -5 and 5
                // bought return 5. A missing trade row returns 0.
                if (column.equals("quantity")) {
                    if (cur.getString(cur.getColumnIndex("operation")).equals("SELL")) {
                        result = result * -1;
                    }
                }
            }
            cur.close();
        }

        return result;
    }

    public int getMaxID(String table) {
        int id = 0;
        Cursor cur = null;

        // The subquery finds the largest _id and the outer query fetches that row, so the result
        // is the highest id, or 0 when the table is empty.
        cur = mDB.query(table, null, COLUMN_ID + "=(SELECT MAX(" + COLUMN_ID + ") FROM " + table + ")", null, null, null, null);

        if (cur != null) {
            if (cur.moveToFirst()) id = cur.getInt(cur.getColumnIndex(COLUMN_ID));
            cur.close();
        }

        return id;
    }
    public String getLastSignal() {
        String message = "";
        Cursor cur = null;

        // Message of the signal with the highest _id, or an empty string when signals has no rows.
        cur = mDB.query("signals", null, COLUMN_ID + "=(SELECT MAX(" + COLUMN_ID + ") FROM signals" + ")", null, null, null, null);

        if (cur != null) {
            if (cur.moveToFirst()) message = cur.getString(cur.getColumnIndex(COLUMN_MESSAGE));
            cur.close();
        }

        return message;
    }

    public void new_read(String database,long id) {
        // помечаем запись id прочитанной
        try {
            // Incoming signals are inserted with readed "* "; clearing it to an empty string marks
            // the row as read. Errors, including an unknown table, are silently ignored.
            mDB.execSQL("UPDATE "+database+" set readed='' where _id="+id);
        } catch (Exception e) {
        }
    }

    public void item_select(String database,long id) {

        try {
            // Clearing every '*' before setting the new one leaves a single selected row. The sync
            // methods read it back through finde_flag, so the selection survives a table rewrite.
            mDB.execSQL("UPDATE "+database+" set flag='' where flag='*'");
            mDB.execSQL("UPDATE "+database+" set flag='*' where _id="+id);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void clear_flags(String database) {

        try {
            // Removes the selection flag from every row of the given table.
            mDB.execSQL("UPDATE "+database+" set flag='' "+" where flag='*'");
          } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String finde_flag(String database, String column) {
        String result = "";

        try {
            // Returns the given column of the first row flagged '*', or an empty string when
            // nothing is flagged or the query fails. list_seccode_optimum_new asks for
            // seccode_trans, while the pl, pl_lib and trade syncs ask for _id.
            Cursor cur = mDB.query(database, null, "flag='*'", null, null, null, null);
            if (cur != null) {
                if (cur.moveToFirst()) result = cur.getString(cur.getColumnIndex(column));
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String finde_id_str(String database, String column, String data) {

        String id = "";
        Cursor cur = null;

        // The value is bound as a parameter but the column name is concatenated. Returns the _id,
        // as text, of the first matching row, or "" when no row matches.
        cur = mDB.query(database, null, column + "=?", new String[]{data}, null, null, null);

        if (cur != null) {
            if (cur.moveToFirst()) id = cur.getString(cur.getColumnIndex(COLUMN_ID));
            cur.close();
        }

        return id;
    }


    // удаляем запись из БД
    public void delRec(String database, long id) {
        LOG.v("DB_PL", " delete id: " + id);
        // Deletes the row by _id, then stamps both seccode_fly_update and signals_fly_update with
        // the current time.
        mDB.delete(database, COLUMN_ID + " = " + id, null);
        Constants_app.seccode_fly_update=System.currentTimeMillis();
        Constants_app.signals_fly_update= System.currentTimeMillis();
    }


    // удаляем запись из избранного
    public void delRecFav(String database, String seccodeTrans) {
        LOG.v("DB_PL", " delete id: " + seccodeTrans + " --  DELETE FROM " + database + " where "+COLUMN_SECCODE_TRANS+" = " + seccodeTrans);
        // The delete targets favorites and matches seccode_trans through a bound parameter. The
        // remaining favorites keep their sort values, leaving a gap until resort_fav renumbers
        // them.
        mDB.delete("favorites", COLUMN_SECCODE_TRANS + " = ?", new String[]{seccodeTrans});

    }

    // удаляем все записи
    public void delAllRec(String database) {
        // Empties the table without a transaction, then stamps both update timestamps in
        // Constants_app.
        mDB.execSQL("DELETE FROM "+database);
        Constants_app.signals_fly_update= System.currentTimeMillis();
        Constants_app.seccode_fly_update=System.currentTimeMillis();

    }

    public Cursor getRec(String database, long id) {
        // Cursor over at most the one row with this _id; the caller has to move to the first row
        // before reading.
        return mDB.query(database, null, COLUMN_ID + "=" + id, null, null, null, null);

    }


    // Число уведомлений за сегодня; при отсутствии записи создаёт её
    public int GetSummNotify() {
        int result = 0;
        Date date = new Date();
        // The day key is the current date as yyyyMMdd. It is compared and inserted unquoted, and
        // SQLite converts it to text for the text date column.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String st_data = dateFormat.format(date);

        Cursor cur = null;
        cur = mDB.query("`notify`", null, "date=" + st_data, null, null, null, null);

        // On the first call of a day, a row with summ 0 is inserted and 0 is returned; later calls
        // that day return the stored count. The cursor stays open after return.
        if (cur.getCount() == 0) {
            mDB.execSQL("insert into `notify` (date,summ) VALUES" + "(" + st_data + ",0)");
        } else {
            if (cur.moveToFirst())
                result = cur.getInt(cur.getColumnIndex("summ"));
        }
        return result;
    }

    public void add_fav_item(long id) {

        try {
            // Copies the seccode row with this _id into favorites column for column. This relies
            // on both tables being created with the same columns in the same order in DBHelper.
            mDB.execSQL("REPLACE into favorites select * from seccode WHERE _id = " + id);
            Cursor tabl = mDB.rawQuery("SELECT " + COLUMN_SECCODE_TRANS + " FROM favorites", null);
            // The new favorite's sort is the favorites count after the copy, which places it last:
            // with three favorites already present, it gets sort 4.
            mDB.execSQL("UPDATE favorites set sort='" + tabl.getCount() + "' WHERE _id = " + id);
            tabl.close();
         } catch (Exception e) {
            e.printStackTrace();
        }
        Constants_app.seccode_fly_update=System.currentTimeMillis();
    }


    public void clear_table(String database) {
        try {
            // Deletes every row of the given table. Errors are printed and ignored, and unlike
            // delAllRec no update timestamp is set.
            mDB.execSQL("DELETE FROM "+database);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void truncate_table(String database) {
        try {
            // Same DELETE as clear_table, with the same error handling and no timestamp.
            mDB.execSQL("DELETE FROM " + database);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void del_find_cell(String database, String column, String data) {

        try {
            // Deletes every row whose column equals data. The value is bound, while the table and
            // column names are concatenated.
            mDB.delete(database, column + "=?", new String[]{data});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void up_fav(String seccodeTrans) {
        int pos=0;
        Cursor cur = null;
        // Looks up the favorite's current position; an unknown code leaves pos at 0.
        cur = mDB.rawQuery("SELECT sort FROM  favorites WHERE " + COLUMN_SECCODE_TRANS + " = ?", new String[]{seccodeTrans});
        if (cur.moveToFirst()) {
            pos = cur.getInt(cur.getColumnIndex("sort"));
         }
        cur.close();
        // Swaps with the favorite directly above. With pos 3, the row at sort 2 becomes 3, then
        // the named favorite becomes 2. The second update targets by seccode_trans, so the two
        // rows briefly sharing 3 does not matter. At position 1, or for an unknown code, nothing
        // changes.
        if(pos > 1) {
            mDB.execSQL("UPDATE favorites set sort='" + pos + "' WHERE sort = " + (pos -1) );
            mDB.execSQL("UPDATE favorites set sort='" + (pos - 1) + "' WHERE " + COLUMN_SECCODE_TRANS + " = ?", new Object[]{seccodeTrans});
        }

        Constants_app.seccode_fly_update=System.currentTimeMillis();
    }

    public void down_fav(String seccodeTrans) {
        int pos=0;
        int count=0;

        Cursor cur = null;
        cur = mDB.rawQuery("SELECT sort FROM  favorites WHERE " + COLUMN_SECCODE_TRANS + " = ?", new String[]{seccodeTrans});
        if (cur.moveToFirst()) {
            pos = cur.getInt(cur.getColumnIndex("sort"));
        }
        cur.close();

        Cursor fav =getFavorites();
        // count comes from getFavorites, so favorites without a seccode row are not counted; when
        // pos equals count, the item is already last and nothing moves.
        count = fav.getCount();
        fav.close();
        LOG.v(LOG_TAG, "FFavorites sort " + pos);

        if( pos<count) {
            // The post-increment is evaluated while the string is built. With pos 2, the row at
            // sort 3 becomes 2, and pos is then 3, so the next statement moves the named favorite
            // to 3.
            mDB.execSQL("UPDATE favorites set sort='" + pos++ + "' WHERE sort = " + (pos ) );
            mDB.execSQL("UPDATE favorites set sort='" + (pos) + "' WHERE " + COLUMN_SECCODE_TRANS + " = ?", new Object[]{seccodeTrans});
        }

        Constants_app.seccode_fly_update=System.currentTimeMillis();
    }


    public void copyRec(long id) {
        // signal_arch has the same columns as signals, so select * copies the signal unchanged.
        // Any selection flag in the archive is then cleared.
        mDB.execSQL("replace into signal_arch select * from signals WHERE _id = " + id);
        mDB.execSQL("UPDATE signal_arch set flag='' where flag='*'");
    }


    /**
     * Performs a full refresh of the instrument list: the server's JSON array replaces every
     * seccode row inside one transaction. The selected instrument is re-flagged by seccode_trans,
     * and sort restarts at "0". On success the current time is stored as the seccode_update
     * preference and in Constants_app.seccode_fly_update.
     */
    public Boolean list_seccode_optimum_new() {
        sPref = mCtx.getSharedPreferences("system", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();


        StringBuffer chaine = new StringBuffer("");
        loginOK = false;

        try {
            URL postURL_new = new URL(site_android + "get_seccode2.php");
            LOG.v("PayV4 - SeccodeOne - DB", "postURL: " + postURL_new);

            // создаем соединение
            HttpURLConnection connection = (HttpURLConnection) postURL_new.openConnection();

            connection.setReadTimeout(45000);
            connection.setConnectTimeout(55000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);

            // Builds a form-encoded body. user("password") already returns an MD5 hex string, so
            // the hash is posted rather than the stored password.
            String postData = (new Uri.Builder())
                    .appendQueryParameter("login", user("login"))
                    .appendQueryParameter("password", user("password"))
                    .appendQueryParameter("query", "seccode")
                    .appendQueryParameter("locale", get_locale())
                    .build()
                    .getEncodedQuery();

            // Writing the body makes HttpURLConnection connect and send the POST. The later
            // connect() call finds the connection already open.
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();
            connection.connect();

            /* Получаем ответ */
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            line = "";
            String next;
            // Only the last line of the body is kept, so the JSON array must sit on the final
            // line; earlier lines are discarded.
            while ((next = rd.readLine()) != null) {
                line = next;
            }

            rd.close();
            LOG.d("PayV4 - SeccodeOne - DB", "Разрываем соединение для освобождения ресурса - list_seccode_optimum_new");
            connection.disconnect();
            LOG.v("PayV4 - SeccodeOne - DB", "chaine: " + chaine);
            LOG.v("PayV4 - SeccodeOne - DB", "Response: " + line);

            // A reply containing "error" or "Unknown" anywhere counts as failure and leaves the
            // local table untouched.
            if (line.contains("error") || line.contains("Unknown")) {
                loginOK = false;

            } else {

                loginOK = true;
                JSONArray array = new JSONArray(line);

                JSONObject row;

                // Reopens through open() when close() was called earlier, so the writes below have
                // a handle.
                if (!mDB.isOpen()) {
                    open();
                    LOG.v("PayV4 - SeccodeOne - DB", "open mDB" + mDB);
                }


                LOG.v("PayV4 - SeccodeOne - DB", "stat mDB" + mDB);
                int i = 0;
                // Read before the delete, so the selected instrument can be flagged again when its
                // row is reinserted.
                String flagged = finde_flag("seccode", COLUMN_SECCODE_TRANS);

                String sql = "insert into seccode (_id, seccode_trans, seccode, section, full_name, price, pips, percent, time, flag,sort,go,price_step,step_price,yahoo"
                        + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?);";

                // The insert is compiled once and re-bound for each JSON row.
                SQLiteStatement stA = mDB.compileStatement(sql);
                // The delete and all inserts form one transaction. Either the whole new list is
                // committed, or ending without setTransactionSuccessful keeps the old rows.
                mDB.beginTransactionNonExclusive();

                mDB.execSQL("DELETE FROM `seccode`");


                for (i = 0; i < array.length(); i++) {


                    row = array.getJSONObject(i);

                    // getInt and getString throw JSONException for a missing key, which aborts the
                    // loop and lands in the rollback below.
                    stA.bindLong(1, row.getInt("id"));
                    stA.bindString(2, row.getString(COLUMN_SECCODE_TRANS));
                    stA.bindString(3, row.getString(COLUMN_SECCODE));
                    stA.bindString(4, row.getString(COLUMN_SECTION));
                    stA.bindString(5, row.getString(COLUMN_FULL_NAME));
                    stA.bindString(6, row.getString(COLUMN_PRICE));
                    stA.bindString(7, row.getString("pips"));
                    stA.bindString(8, row.getString(COLUMN_PERCENT));
                    stA.bindString(9, row.getString("time"));
                    if (row.getString(COLUMN_SECCODE_TRANS).equals(flagged))
                        stA.bindString(10, "*");
                    else
                        stA.bindString(10, "");
                    // sort is reset to "0" for every instrument; favorites keep their own sort
                    // column, so their order is unaffected.
                    stA.bindString(11, "0");
                    stA.bindString(12, row.getString("go"));
                    stA.bindString(13, row.getString("price_step"));
                    stA.bindString(14, row.getString("step_price"));
                    stA.bindString(15, row.getString("yahoo"));

                    stA.execute();

                }

                mDB.setTransactionSuccessful();
                mDB.endTransaction();
                stA.clearBindings();


                // Stores epoch milliseconds as text; apply() writes it to disk asynchronously.
                ed.putString("seccode_update", "" + System.currentTimeMillis()).apply();
                Constants_app.seccode_fly_update=System.currentTimeMillis();

            }
        } catch (IOException e) {
            // IOException can only come from the network exchange, which finishes before the
            // transaction starts, so no rollback is needed here.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            // Ending the transaction without marking it successful rolls back, restoring the rows
            // removed by the DELETE.
            if (mDB.inTransaction()) mDB.endTransaction();
        }

        return loginOK;
    }

    /**
     * Refreshes quotes only. Every code used in favorites, pl and trade is sent, and for each
     * returned row the price, percent, pips and time of the seccode row with that seccode_trans
     * are updated. Codes absent from seccode update nothing, and no rows are added or removed.
     * getFavorites and getAllDataPL read these prices through their joins.
     */
    public Boolean replace_favorites_optimum_new() {

        sPref = mCtx.getSharedPreferences("system", Context.MODE_PRIVATE);
        sPref.edit();


        loginOK = false;
        String line = "";

        try {
            URL postURL_new = new URL(site_android + "get_favorites_replace.php");
            LOG.v(LOG_TAG, "postURL: " + postURL_new);

            // создаем соединение
            HttpURLConnection connection = (HttpURLConnection) postURL_new.openConnection();

            connection.setReadTimeout(15000);
            connection.setConnectTimeout(20000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);

            String list_sec, section_zapros = "";
            String section = "favorite";

            section_zapros = section;
            list_sec = get_list_seccode();
            LOG.d(LOG_TAG, "section_zapros " + section_zapros);
            LOG.d(LOG_TAG, "list_seccode " + list_sec);

            // get_user stores this preference from the server reply; it is posted as-is, with a
            // fixed default when it has never been set.
            String forex = sPref.getString("forex", "FINAM");

            String postData = (new Uri.Builder())
                    .appendQueryParameter("login", user("login"))
                    .appendQueryParameter("password", user("password"))

                    .appendQueryParameter("query", "seccode")
                    .appendQueryParameter("locale", get_locale())
                    .appendQueryParameter("section_zapros", section_zapros)
                    .appendQueryParameter("list_seccode", list_sec)
                    .appendQueryParameter("forex", forex)

                    .build()
                    .getEncodedQuery();

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();
            connection.connect();

            /* Получаем ответ */
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            String next;
            while ((next = rd.readLine()) != null) {
                line = next;
            }

            rd.close();
            LOG.d(LOG_TAG, "Разрываем соединение для освобождения ресурса - replace_favorites_optimum_new");
            connection.disconnect();
            LOG.v(LOG_TAG, "Response: " + line);

            // Besides the error markers, a literal "null" body also counts as failure.
            if (line.contains("error") || line.contains("Unknown") || line.equals("null")) {
                loginOK = false;

            } else {

                loginOK = true;
                JSONArray array = new JSONArray(line);
                JSONObject row;

                if (!mDB.isOpen()) {
                    open();
                    LOG.v(LOG_TAG, "open mDB" + mDB);
                }
                LOG.v(LOG_TAG, "stat mDB" + mDB);

                int i = 0;
                String strsql = "UPDATE seccode set " + COLUMN_PRICE + "=?, " + COLUMN_PERCENT + "=?, pips=?, time=?  where " + COLUMN_SECCODE_TRANS + "= ? ";
                SQLiteStatement sta = mDB.compileStatement(strsql);
                mDB.beginTransactionNonExclusive();

                for (i = 0; i < array.length(); i++) {

                    row = array.getJSONObject(i);
                    // Parameter indices follow the placeholder order in strsql (price, percent,
                    // pips, time, code), not the order of these lines.
                    sta.bindString(1, row.getString(COLUMN_PRICE));
                    sta.bindString(3, row.getString("pips"));
                    sta.bindString(2, row.getString(COLUMN_PERCENT));
                    sta.bindString(4, row.getString("time"));
                    sta.bindString(5, row.getString(COLUMN_SECCODE_TRANS));
                    sta.execute();

                }

                mDB.setTransactionSuccessful();
                mDB.endTransaction();

                sta.clearBindings();


                Constants_app.seccode_fly_update=System.currentTimeMillis();

            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON error partway through rolls back the quote updates already applied in this
            // run.
            if (mDB.inTransaction()) mDB.endTransaction();
        }


        return loginOK;
    }

    /**
     * Loads instruments for the one section chosen in "SeccodeSection", using a fixed section name
     * when that is unset. They are upserted with REPLACE, so rows sharing an _id are overwritten
     * while instruments of other sections stay. The selected instrument is re-flagged, and
     * seccode_update is stored as in list_seccode_optimum_new.
     */
    public Boolean replace_list_seccode_optimum_new() {

        sPref = mCtx.getSharedPreferences("system", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();


        loginOK = false;
        String line = "";

        try {
            String list_sec, section_zapros = "";

            sPref = mCtx.getSharedPreferences("system", Context.MODE_PRIVATE);
            String seccodeSection = sPref.getString("SeccodeSection", "");

            if(seccodeSection.isEmpty()){
                seccodeSection = "ФОРТС";
            }


            String section = seccodeSection;
            // list_seccode is sent as a fixed value here, not as the list that get_list_seccode
            // builds.
            list_sec = "FSBR";
            section_zapros = section;


            LOG.d(LOG_TAG, "section_zapros " + section_zapros);

            URL postURL_new = new URL(site_android + "get_seccode_replace2.php");
            LOG.v(LOG_TAG, "postURL: " + postURL_new);

            // создаем соединение
            HttpURLConnection connection = (HttpURLConnection) postURL_new.openConnection();

            connection.setReadTimeout(30000);
            connection.setConnectTimeout(45000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);

            String postData = (new Uri.Builder())
                    .appendQueryParameter("login", user("login"))
                    .appendQueryParameter("password", user("password"))

                    .appendQueryParameter("query", "seccode")
                    .appendQueryParameter("locale", get_locale())
                    .appendQueryParameter("section_zapros", section_zapros)
                    .appendQueryParameter("list_seccode", list_sec)

                    .build()
                    .getEncodedQuery();

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();
            connection.connect();

            /* Получаем ответ */
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            // Starts as "[" but is overwritten by each response line, ending with the last. Only
            // an empty body leaves it as "[", which then fails JSON parsing and is caught before
            // any database change.
            line = "[";
            String next;
            while ((next = rd.readLine()) != null) {
                LOG.v(LOG_TAG, "line: " + next);
                line = next;
            }

            rd.close();
            LOG.d(LOG_TAG, "Разрываем соединение для освобождения ресурса - replace_list_seccode_optimum_new");
            connection.disconnect();

            if (line.contains("error") || line.contains("Unknown") || line.equals("null")) {
                loginOK = false;

            } else {

                loginOK = true;
                LOG.v(LOG_TAG, "Response Seccode: " + line);
                JSONArray array = new JSONArray(line);

                JSONObject row;

                if (!mDB.isOpen()) {
                    open();
                    LOG.v(LOG_TAG, "open mDB" + mDB);
                }

                String flagged = "";
                LOG.v(LOG_TAG, "stat mDB" + mDB);
                int i = 0;

                flagged = finde_flag("seccode", COLUMN_SECCODE_TRANS);

                // REPLACE removes any existing row with the same _id and inserts the new one, so
                // all 15 columns, including flag and sort, are rewritten.
                String sql = "replace into seccode (_id, seccode_trans, seccode, section, full_name, price, pips, percent, time, flag,sort,go,price_step,step_price,yahoo"
                        + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?);";

                SQLiteStatement stA = mDB.compileStatement(sql);
                mDB.beginTransactionNonExclusive();

                for (i = 0; i < array.length(); i++) {

                    row = array.getJSONObject(i);

                    stA.bindLong(1, row.getInt("id"));
                    stA.bindString(2, row.getString(COLUMN_SECCODE_TRANS));
                    stA.bindString(3, row.getString(COLUMN_SECCODE));
                    stA.bindString(4, row.getString(COLUMN_SECTION));
                    stA.bindString(5, row.getString(COLUMN_FULL_NAME));
                    stA.bindString(6, row.getString(COLUMN_PRICE));
                    stA.bindString(7, row.getString("pips"));
                    stA.bindString(8, row.getString(COLUMN_PERCENT));
                    stA.bindString(9, row.getString("time"));
                    if (row.getString(COLUMN_SECCODE_TRANS).equals(flagged))
                        stA.bindString(10, "*");
                    else
                        stA.bindString(10, "");
                    stA.bindString(11, "0");

                    stA.bindString(12, row.getString("go"));
                    stA.bindString(13, row.getString("price_step"));
                    stA.bindString(14, row.getString("step_price"));
                    stA.bindString(15, row.getString("yahoo"));

                    stA.execute();
                }

                mDB.setTransactionSuccessful();
                mDB.endTransaction();
                stA.clearBindings();


                ed.putString("seccode_update", "" + System.currentTimeMillis()).apply();


                Constants_app.seccode_fly_update=System.currentTimeMillis();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON error rolls back every upsert made in this run, leaving seccode as it was.
            if (mDB.inTransaction()) mDB.endTransaction();
        }


        return loginOK;
    }

    /**
     * Sends the enabled state of one alert to the server. Success only means the last reply line
     * lacks "error" and "Unknown". No local row changes here; onBtnClick updates the local pl row.
     */
    public Boolean update_pl_disable(String pl_id, String pl_disable) {
        loginOK = false;
        String line = "";
        try {
            URL postURL_new = new URL(site_android + "update_pl_disable.php");
            LOG.v(LOG_TAG, "postURL: " + postURL_new);
            HttpURLConnection connection = (HttpURLConnection) postURL_new.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            String postData = (new Uri.Builder()).appendQueryParameter("login", user("login")).appendQueryParameter("password", user("password")).appendQueryParameter("query", "update_pl_disable").appendQueryParameter("item", pl_id).appendQueryParameter("disable", pl_disable).build().getEncodedQuery();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();

            connection.connect();
            /* Получаем ответ */
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String next;
            while ((next = rd.readLine()) != null) {
                line = next;
            }
            rd.close();
            LOG.v(LOG_TAG, "Response: " + line);
            if (line.contains("error") || line.contains("Unknown")) {
                loginOK = false;
                LOG.v(LOG_TAG, "error autorisation Response: " + line);
            } else {
                loginOK = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return loginOK;
    }


    /**
     * Replaces the local pl table with the server's alerts in one transaction. The server's idx
     * becomes _id, its sms field goes to pager and its seccode_trans to seccode. The alert
     * selected before the refresh keeps its '*' when its idx matches.
     */
    public Boolean list_pl() {
        loginOK = false;
        String line = "";
        try {
            URL postURL_new = new URL(site_android + "get_pl.php");
            LOG.v(LOG_TAG, "postURL: " + postURL_new);
            HttpURLConnection connection = (HttpURLConnection) postURL_new.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            String postData = (new Uri.Builder()).appendQueryParameter("login", user("login")).appendQueryParameter("password", user("password")).appendQueryParameter("query", "pl").build().getEncodedQuery();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();

            connection.connect();
            /* Получаем ответ */
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String next;
            while ((next = rd.readLine()) != null) {
                line = next;
            }
            rd.close();
            LOG.v(LOG_TAG, "Response: " + line);
            if (line.contains("error") || line.contains("Unknown")) {
                loginOK = false;
                LOG.v(LOG_TAG, "error autorisation20 Response20: " + line);
            } else {
                loginOK = true;
                JSONArray array = new JSONArray(line);
                JSONObject row;

                // Read before the table is cleared. The stored _id is compared as text against
                // idx, so "42" matches "42".
                String flagged = finde_flag("pl", COLUMN_ID);

                if (!mDB.isOpen()) {
                    open();
                    LOG.v(LOG_TAG, "open mDB" + mDB);
                }
                SQLiteStatement stA = mDB.compileStatement("insert into pl (" + COLUMN_ID + ", " + "price, " + "seccode, " + "up_dwn, " + "datetime, " + "pager, " + "comment, " + AGE + ", " + "delta, " + "pause, " + "flag, " + "disable" + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
                mDB.beginTransactionNonExclusive();
                // The delete runs inside the transaction, so a JSON error below restores the
                // previous alerts.
                mDB.execSQL("DELETE FROM `pl`");
                for (int i = 0; i < array.length(); i++) {
                    row = array.getJSONObject(i);
                    stA.bindLong(1, row.getInt("idx"));

                    stA.bindString(2, row.getString("price"));
                    stA.bindString(3, row.getString("seccode_trans"));
                    stA.bindString(4, row.getString("up_dwn"));
                    stA.bindString(5, row.getString("datetime"));
                    stA.bindString(6, row.getString("sms"));
                    stA.bindString(7, row.getString("comment"));
                    stA.bindString(8, row.getString("age"));
                    stA.bindString(9, row.getString("delta"));
                    stA.bindString(10, row.getString("pause"));
                    if (row.getString("idx").equals(flagged)) stA.bindString(11, "*"); else stA.bindString(11, "");
                    // disable comes from the server and overwrites any local change made by
                    // onBtnClick that the server has not recorded.
                    stA.bindString(12, row.getString("disable"));
                    stA.execute();
                }
                mDB.setTransactionSuccessful();
                mDB.endTransaction();
                stA.clearBindings();
                LOG.v("trans_ finish");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            if (mDB.inTransaction()) mDB.endTransaction();
        }
        return loginOK;
    }

    /**
     * Same refresh as list_pl, but for pl_lib, whose rows have no disable column. It reads the
     * same query "pl" from a different script.
     */
    public Boolean list_pl_lib() {
        loginOK = false;
        String line = "";
        try {
            URL postURL_new = new URL(site_android + "get_pl_lib.php");
            LOG.v(LOG_TAG, "postURL: " + postURL_new);
            HttpURLConnection connection = (HttpURLConnection) postURL_new.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            String postData = (new Uri.Builder()).appendQueryParameter("login", user("login")).appendQueryParameter("password", user("password")).appendQueryParameter("query", "pl").build().getEncodedQuery();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();

            connection.connect();
            /* Получаем ответ */
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String next;
            while ((next = rd.readLine()) != null) {
                line = next;
            }
            rd.close();
            LOG.v(LOG_TAG, "Response: " + line);
            if (line.contains("error") || line.contains("Unknown")) {
                loginOK = false;
                LOG.v(LOG_TAG, "error autorisation20 Response20: " + line);
            } else {
                loginOK = true;
                JSONArray array = new JSONArray(line);
                JSONObject row;

                // Read before the table is cleared, so the selected template can be re-flagged
                // when its idx comes back.
                String flagged = finde_flag("pl_lib", COLUMN_ID);

                if (!mDB.isOpen()) {
                    open();
                    LOG.v(LOG_TAG, "open mDB" + mDB);
                }
                SQLiteStatement stA = mDB.compileStatement("insert into pl_lib (" + COLUMN_ID + ", " + "price, " + "seccode, " + "up_dwn, " + "datetime, " + "pager, " + "comment, " + AGE + ", " + "delta, " + "pause, " + "flag) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
                mDB.beginTransactionNonExclusive();
                mDB.execSQL("DELETE FROM `pl_lib`");
                for (int i = 0; i < array.length(); i++) {
                    row = array.getJSONObject(i);

                    stA.bindLong(1, row.getInt("idx"));
                    stA.bindString(2, row.getString("price"));
                    stA.bindString(3, row.getString("seccode_trans"));
                    stA.bindString(4, row.getString("up_dwn"));
                    stA.bindString(5, row.getString("datetime"));
                    stA.bindString(6, row.getString("sms"));
                    stA.bindString(7, row.getString("comment"));
                    stA.bindString(8, row.getString(AGE));
                    stA.bindString(9, row.getString("delta"));
                    stA.bindString(10, row.getString("pause"));
                    if (row.getString("idx").equals(flagged)) stA.bindString(11, "*"); else stA.bindString(11, "");
                    stA.execute();
                }
                mDB.setTransactionSuccessful();
                mDB.endTransaction();
                stA.clearBindings();
                LOG.v("trans_ finish");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            if (mDB.inTransaction()) mDB.endTransaction();
        }
        return loginOK;
    }


    /**
     * Replaces the whole signal_arch table with the server archive. Archived rows are stored as
     * read, with an empty readed value, and unflagged.
     */
    public Boolean list_signals_arch() {

        loginOK = false;
        String line = "";
        try {
            URL postURL_new = new URL(site_android + "get_signals.php");
            LOG.v(LOG_TAG, "arc postURL: " + postURL_new);
            // создаем соединение
            HttpURLConnection connection = (HttpURLConnection) postURL_new.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            String postData = (new Uri.Builder()).appendQueryParameter("login", user("login")).appendQueryParameter("password", user("password")).appendQueryParameter("query", "signals_arch").build().getEncodedQuery();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();
            connection.connect();
            /* Получаем ответ */
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String next;
            while ((next = rd.readLine()) != null) {
                line = next;
            }
            rd.close();
            LOG.v(LOG_TAG, "Response: " + line);
            if (line.contains("error") || line.contains("Unknown")) {
                loginOK = false;
            } else {
                loginOK = true;
                JSONArray array = new JSONArray(line);
                JSONObject row;
                if (!mDB.isOpen()) {
                    open();
                    LOG.v(LOG_TAG, "open mDB" + mDB);
                }
                SQLiteStatement stA = mDB.compileStatement("insert into signal_arch (" + COLUMN_ID + ", " + COLUMN_READED + ", user, " + COLUMN_MESSAGE + ", " + COLUMN_NORMAL_DATE + ", " + COLUMN_DATETIME + ", flag) values (?, ?, ?, ?, ?, ?, ?);");
                mDB.beginTransactionNonExclusive();
                // The delete is part of the transaction, so a malformed reply leaves the old
                // archive in place.
                mDB.execSQL("DELETE FROM signal_arch");
                for (int i = 0; i < array.length(); i++) {
                    row = array.getJSONObject(i);
                    stA.bindLong(1, row.getInt("id"));
                    stA.bindString(2, "");
                    stA.bindString(3, row.getString("user"));
                    stA.bindString(4, row.getString("message"));
                    stA.bindString(5, row.getString("normal_date"));
                    stA.bindString(6, row.getString("datetime"));
                    stA.bindString(7, "");
                    stA.execute();
                }
                mDB.setTransactionSuccessful();
                mDB.endTransaction();
                stA.clearBindings();
                LOG.v("trans_ finish");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            if (mDB.inTransaction()) mDB.endTransaction();
        }
        return loginOK;
    }


    /**
     * Appends new signals with a plain INSERT, so existing rows are kept. The signals are marked
     * unread with "* ", and the number inserted is added to today's notify counter in the same
     * transaction. Example: summ 3 before and two rows received give summ 5.
     */
    public Boolean list_signals(String query, Integer id_mess) {

        loginOK = false;
        String line = "";
        try {
            URL postURL_new = new URL(site_android + "get_signals.php");
            LOG.v(LOG_TAG, "Check postURL: " + postURL_new);
            // создаем соединение
            HttpURLConnection connection = (HttpURLConnection) postURL_new.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            String postData = (new Uri.Builder()).appendQueryParameter("login", user("login")).appendQueryParameter("password", user("password")).appendQueryParameter("query", query).appendQueryParameter("id_mess", Integer.toString(id_mess)).build().getEncodedQuery();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();
            connection.connect();
            /* Получаем ответ */
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String next;
            while ((next = rd.readLine()) != null) {
                line = next;
            }
            rd.close();

            LOG.v(LOG_TAG, "Response: " + line);
            if (line.contains("error") || line.contains("Unknown")) {
                loginOK = false;
            } else {
                loginOK = true;
                LOG.v(LOG_TAG, "server connection!");
                JSONArray array = new JSONArray(line);
                JSONObject row;


                Date date = new Date();


                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
                String st_data = dateFormat.format(date);
                if (!mDB.isOpen()) {
                    open();
                    LOG.v(LOG_TAG, "open mDB" + mDB);
                }


                // GetSummNotify runs before the transaction and may insert today's notify row, so
                // the UPDATE below has a row to change.
                int summ =   GetSummNotify();

                SQLiteStatement stA = mDB.compileStatement("insert into signals (" + COLUMN_ID + ", " + COLUMN_READED + ", user, " + COLUMN_MESSAGE + ", " + COLUMN_NORMAL_DATE + ", " + COLUMN_DATETIME + ", flag,color) values (?, ?, ?, ?, ?, ?, ?, ?);");

                mDB.beginTransactionNonExclusive();
                for (int i = 0; i < array.length(); i++) {
                    row = array.getJSONObject(i);
                    if (id_mess < row.getInt("id")) id_mess = row.getInt("id");
                    stA.bindLong(1, row.getInt("id"));
                    stA.bindString(2, "* ");
                    stA.bindString(3, row.getString("user"));
                    stA.bindString(4, row.getString("message"));
                    stA.bindString(5, row.getString("normal_date"));
                    stA.bindString(6, row.getString("datetime"));
                    stA.bindString(7, "");
                    stA.bindString(8, row.getString("color"));
                    stA.execute();
                    summ ++;
                }
                // The counter update shares the transaction with the inserts, so a JSON error
                // leaves both the signals and the count unchanged.
                mDB.execSQL("UPDATE `notify` SET `summ` = " + summ + " WHERE date = " + st_data + "");

                mDB.setTransactionSuccessful();
                mDB.endTransaction();

                stA.clearBindings();


                LOG.v("trans_ finish");

            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            if (mDB.inTransaction()) mDB.endTransaction();
        }
        return loginOK;
    }

    /**
     * Resolves the language in three steps: the "lang" preference, then the system locale's
     * language when that is "default" or null, then "en" when the result is empty.
     */
    public String get_locale(){
        SharedPreferences my_pref = PreferenceManager.getDefaultSharedPreferences(mCtx);

        String lang = my_pref.getString("lang", "default");
        if(lang == null || lang.equals("default"))
            lang = Resources.getSystem().getConfiguration().locale.getLanguage();
        if( lang.length()==0)
            lang = "en";

        return lang;
    }

    /**
     * True only when the resolved language is "ru". Unlike get_locale, there is no "en" fallback,
     * but an empty language simply yields false.
     */
    public boolean get_lang(){
        boolean result=false;
        SharedPreferences my_pref = PreferenceManager.getDefaultSharedPreferences(mCtx);

        String lang = my_pref.getString("lang", "default");
        if(lang == null || lang.equals("default"))
            lang = Resources.getSystem().getConfiguration().locale.getLanguage();
        if(lang.equals("ru")){
            result=true;
        }else{
            result=false;
        }
        return result;
    }

    /**
     * Resolves the language like get_lang. It then makes it the JVM default locale and pushes a
     * Configuration with that locale into the context's resources, returning the code.
     */
    public String set_lang(){
        SharedPreferences my_pref = PreferenceManager.getDefaultSharedPreferences(mCtx);

        String lang = my_pref.getString("lang", "default");
        if(lang == null || lang.equals("default"))
            lang = Resources.getSystem().getConfiguration().locale.getLanguage();
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        mCtx.getResources().updateConfiguration(config, null);
        return lang;
    }

    /**
     * Same steps as set_lang but reads the "page" preference, whose value is used directly as a
     * language code for the new Locale.
     */
    public String set_page(){
        SharedPreferences my_pref = PreferenceManager.getDefaultSharedPreferences(mCtx);

        String page = my_pref.getString("page", "default");
        if(page == null || page.equals("default"))
            page = Resources.getSystem().getConfiguration().locale.getLanguage();
        Locale locale = new Locale(page);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        mCtx.getResources().updateConfiguration(configuration, null);
        return page;
    }

    /**
     * Fetches new signals for a notification and returns {flag, message, voice}. It returns
     * {"false","",""} when nothing arrives; otherwise "true", the first row's message, and that
     * row's voice when it is non-empty. Rows are inserted unread and counted into today's notify
     * total as in list_signals. Any row whose notify field is "true" sets the shared loginOK flag.
     */
    public String[] list_signals_notify_optimum_arr(String query, Integer id_mess) {
        String[] result = new String[]{"false","",""};
        loginOK = false;
        String line = "";
        try {
            URL postURL_new = new URL(site_android + "get_signals.php");
            LOG.v(LOG_TAG, "arr postURL: " + postURL_new);
            // создаем соединение
            HttpURLConnection connection = (HttpURLConnection) postURL_new.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            String postData = (new Uri.Builder()).appendQueryParameter("login", user("login")).appendQueryParameter("password", user("password")).appendQueryParameter("query", query).appendQueryParameter("id_mess", Integer.toString(id_mess)).build().getEncodedQuery();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();
            connection.connect();
            /* Получаем ответ */
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String next;
            while ((next = rd.readLine()) != null) {
                line = next;
            }
            rd.close();
            LOG.v(LOG_TAG, "arr Response: " + line);

            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
            String st_data = dateFormat.format(date);
            // A body containing "[]" anywhere counts as empty, so an empty array returns the
            // default result without touching the database.
            if (line.contains("error") || line.contains("Unknown") || line.contains("[]")) {
                loginOK = false;
            } else {
                JSONArray array = new JSONArray(line);
                JSONObject row;
                // Called before the transaction begins, so the notify row for today exists before
                // the UPDATE at the end of the loop.
                int summ =   GetSummNotify();

                if (!mDB.isOpen()) {
                    open();
                    LOG.v(LOG_TAG, "open mDB" + mDB);
                }
                mDB.beginTransactionNonExclusive();
                SQLiteStatement stA = mDB.compileStatement("insert into signals (" + COLUMN_ID + ", " + COLUMN_READED + ", user, " + COLUMN_MESSAGE + ", " + COLUMN_NORMAL_DATE + ", " + COLUMN_DATETIME + ", flag, color,voice) values (?, ?, ?, ?, ?, ?, ?, ?,?);");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                // The current time truncated to whole seconds and formatted as HH:mm:ss; it is
                // used only for the "tester" login below.
                String deliveryTime = simpleDateFormat.format(new Date(System.currentTimeMillis() / 1000L * 1000L));// время доставки
                for (int i = 0; i < array.length(); i++) {
                    row = array.getJSONObject(i);
                    stA.bindLong(1, row.getInt("id"));
                    stA.bindString(2, "* ");
                    stA.bindString(3, row.getString("user"));
                    // For the "tester" login, the delivery time is appended to the stored message
                    // text; other logins store the message unchanged.
                    if (user("login").equals("tester"))
                        stA.bindString(4, row.getString("message") + " доставлено: "+deliveryTime);
                    else
                        stA.bindString(4, row.getString("message"));
                    stA.bindString(5, row.getString("normal_date"));

                    stA.bindString(6, row.getString("datetime"));
                    stA.bindString(7, "");
                    stA.bindString(8, row.getString("color"));
                    stA.bindString(9, row.getString("voice"));

                    stA.executeInsert();
                    if (row.getString("notify").equals("true")) {
                        loginOK = true;
                    }
                    // Only the first row fills the result, so with three new signals the
                    // notification shows the first one's message and voice.
                    if(i==0) {

                        result[1] = row.getString("message");

                        if (!(row.getString("voice") == null || row.getString("voice").isEmpty()))
                            result[2] = row.getString("voice");
                        result[0] = "true";
                    }
                    summ += 1;
                }
                // summ started from today's stored count and grew by one per inserted row, so the
                // stored total includes this batch.
                mDB.execSQL("UPDATE `notify` SET `summ` = " + summ + " WHERE date = " + st_data + "");
                mDB.setTransactionSuccessful();
                mDB.endTransaction();
                stA.clearBindings();
                LOG.v("trans_ finish");
                Constants_app.signals_fly_update= System.currentTimeMillis();

            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            if (mDB.inTransaction()) mDB.endTransaction();
        }
        return result;
    }

    //-----------------------------
    // Загружаем сделки с сервера в таблицу trade
    public boolean list_trade_optimum(String query, Integer id_mess) {

        loginOK = false;
        String line = "";
        try {
            URL postURL_new = new URL(site_android + "get_trade.php");
            LOG.v(LOG_TAG, "postURL: " + postURL_new);
            HttpURLConnection connection = (HttpURLConnection) postURL_new.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            String postData = (new Uri.Builder()).appendQueryParameter("login", user("login")).appendQueryParameter("password", user("password")).appendQueryParameter("query", query).appendQueryParameter("id_mess", Integer.toString(id_mess))
                    .build().getEncodedQuery();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();
            connection.connect();
            /* Получаем ответ */
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String next;
            while ((next = rd.readLine()) != null) {
                line = next;
            }
            rd.close();
            LOG.v(LOG_TAG, "Response: " + line);
            if (line.contains("error") || line.contains("Unknown") || line.contains("[]")) {
                loginOK = false;
            } else {
                JSONArray array = new JSONArray(line);
                JSONObject row;
                if (!mDB.isOpen()) {
                    open();
                    LOG.v(LOG_TAG, "open mDB" + mDB);
                }
                SQLiteStatement stA = mDB.compileStatement("replace into trade (_id, operation, seccode_id, seccode, comment, datetime, quantity,value, price, flag) values (?, ?, ?, ?, ?, ?, ?, ?,?,?);");
                // Read before the upserts so the selected trade keeps its '*' when the server
                // sends it again.
                String flagged = finde_flag("trade", COLUMN_ID);
                mDB.beginTransactionNonExclusive();

                for (int i = 0; i < array.length(); i++) {
                    row = array.getJSONObject(i);
                    stA.bindLong(1, row.getInt("id"));
                    stA.bindString(2, row.getString("operation"));
                    stA.bindLong(3, row.getInt("id_seccode"));
                    stA.bindString(4, row.getString("seccode"));

                    stA.bindString(5, row.getString("comment"));
                    stA.bindString(6, row.getString("datetime"));
                    // quantity is bound as an integer, matching the integer column that
                    // get_id_seccode_trade reads and negates for sales.
                    stA.bindLong(7, row.getInt("quantity"));
                    stA.bindString(8, row.getString("value"));
                    stA.bindString(9, row.getString("price"));

                    if (row.getString("id").equals(flagged)) stA.bindString(10, "*"); else stA.bindString(10, "");

                    stA.executeInsert();
                }
                mDB.setTransactionSuccessful();
                mDB.endTransaction();

                stA.clearBindings();

                loginOK = true;
                LOG.v("trans_ finish");
                Constants_app.seccode_fly_update=System.currentTimeMillis();

            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            if (mDB.inTransaction()) mDB.endTransaction();
        }
        return loginOK;
    }


    //-----------------------------
    // Отослали добавленные или обновленные сигналы на сервер
    public Boolean post_new_pl_lib(String seccode, String price, String pause, String comment, String term, String pager, String disable) {
        loginOK = false;
        String line = "";
        try {
            URL postURL_new = new URL(site_android + "post_pl_lib.php");
            LOG.v(LOG_TAG, "postURL: " + postURL_new);
            // создаем соединение
            HttpURLConnection connection = (HttpURLConnection) postURL_new.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            String postData = (new Uri.Builder()).appendQueryParameter("login", user("login")).appendQueryParameter("password", user("password")).appendQueryParameter("query", "pl").appendQueryParameter("pager", pager).appendQueryParameter("code", seccode).appendQueryParameter("price", price).appendQueryParameter("pause", pause).appendQueryParameter("comment", comment).appendQueryParameter("term", term).appendQueryParameter("disable", disable).build().getEncodedQuery();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();
            connection.connect();
            /* Получаем ответ */
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String next;
            while ((next = rd.readLine()) != null) {
                line = next;
            }
            rd.close();
            LOG.v(LOG_TAG, "Response: " + line);
            if (line.contains("error") || line.contains("Unknown") || line.contains("[]")) {
                loginOK = false;
                LOG.v(LOG_TAG, "error autorisation");
            } else {
                loginOK = true;
                LOG.v(LOG_TAG, "server connection! ");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return loginOK;
    }
    //-----------------------------
    // Отослали добавленные или обновленные сигналы на сервер
    public Boolean post_new_pl_trade(String seccode, String price, String pause, String comment, String term, String pager, String disable,String tradeId) {
        loginOK = false;
        String line = "";
        try {
            URL postURL_new = new URL(site_android + "post_pl_trade.php");
            LOG.v(LOG_TAG, "postURL: " + postURL_new);
            // создаем соединение
            HttpURLConnection connection = (HttpURLConnection) postURL_new.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            String postData = (new Uri.Builder()).appendQueryParameter("login", user("login")).appendQueryParameter("password", user("password")).appendQueryParameter("query", "pl").appendQueryParameter("pager", pager).appendQueryParameter("code", seccode).appendQueryParameter("price", price).appendQueryParameter("pause", pause).appendQueryParameter("comment", comment).appendQueryParameter("term", term).appendQueryParameter("disable", disable).appendQueryParameter("trade_id", tradeId).build().getEncodedQuery();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();
            connection.connect();
            /* Получаем ответ */
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String next;
            while ((next = rd.readLine()) != null) {
                line = next;
            }
            rd.close();
            LOG.v(LOG_TAG, "Response: " + line);
            if (line.contains("error") || line.contains("Unknown") || line.contains("[]")) {
                loginOK = false;
                LOG.v(LOG_TAG, "error autorisation");
            } else {
                loginOK = true;
                LOG.v(LOG_TAG, "server connection! ");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return loginOK;
    }

    //-----------------------------
    // Отослали добавленные или обновленные сигналы на сервер
    public Boolean post_new_pl(String seccode, String price, String pause, String comment, String term, String pager, String disable,String item) {
        loginOK = false;
        String line = "";
        try {
            URL postURL_new = new URL(site_android + "post_pl.php");
            LOG.v(LOG_TAG, "postURL: " + postURL_new);
            // создаем соединение
            HttpURLConnection connection = (HttpURLConnection) postURL_new.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            String postData = (new Uri.Builder()).appendQueryParameter("login", user("login")).appendQueryParameter("password", user("password")).appendQueryParameter("query", "pl").appendQueryParameter("pager", pager).appendQueryParameter("code", seccode).appendQueryParameter("price", price).appendQueryParameter("pause", pause).appendQueryParameter("comment", comment).appendQueryParameter("term", term).appendQueryParameter("disable", disable).appendQueryParameter("item", item)

                    .build().getEncodedQuery();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();
            connection.connect();
            /* Получаем ответ */
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String next;
            while ((next = rd.readLine()) != null) {
                line = next;
            }
            rd.close();
            LOG.v(LOG_TAG, "Response: " + line);
            if (line.contains("error") || line.contains("Unknown") || line.contains("[]")) {
                loginOK = false;
                LOG.v(LOG_TAG, "error autorisation ");
            } else {
                loginOK = true;
                LOG.v(LOG_TAG, "server connection! ");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return loginOK;
    }
    //-----------------
    // Отослали новую сделку на сервер
    public Boolean post_new_trade(String seccode, String price, String quantity, String comment, String datetime, String operation) {
        loginOK = false;
        String line = "";
        try {
            URL postURL_new = new URL(site_android + "post_trade.php");
            LOG.v(LOG_TAG, "postURL: " + postURL_new);
            // создаем соединение
            HttpURLConnection connection = (HttpURLConnection) postURL_new.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            String postData = (new Uri.Builder()).appendQueryParameter("login", user("login")).appendQueryParameter("password", user("password")).appendQueryParameter("query", "trade")
                    .appendQueryParameter("seccode", seccode)
                    .appendQueryParameter("price", price).appendQueryParameter("quantity", quantity)
                    .appendQueryParameter("comment", comment)
                    .appendQueryParameter("datetime", datetime).appendQueryParameter("operation", operation)

                    .build().getEncodedQuery();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();
            connection.connect();
            /* Получаем ответ */
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String next;
            while ((next = rd.readLine()) != null) {
                line = next;
            }
            rd.close();
            LOG.v(LOG_TAG, "Response: " + line);
            LOG.v(LOG_TAG, "Response: " + line);
            if (line.contains("error") || line.contains("Unknown") || line.contains("[]")) {
                loginOK = false;
                LOG.v(LOG_TAG, "error autorisation");
            } else {
                loginOK = true;
                LOG.v(LOG_TAG, "server connection! ");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return loginOK;
    }
    /**
     * Asks post_pl.php to delete one alert by item id. The local pl row is not touched, and "[]"
     * in the reply counts as failure.
     */
    public Boolean post_del_item_pl_optimum_new(String item) {
        loginOK = false;
        String line = "";
        try {
            URL postURL_new = new URL(site_android + "post_pl.php");
            LOG.v(LOG_TAG, "postURL: " + postURL_new);
            // создаем соединение
            HttpURLConnection connection = (HttpURLConnection) postURL_new.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            String postData = (new Uri.Builder())
                    .appendQueryParameter("login", user("login"))
                    .appendQueryParameter("password", user("password"))
                    .appendQueryParameter("query", "del_item")
                    .appendQueryParameter("item", item)
                    .build().getEncodedQuery();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();
            connection.connect();
            /* Получаем ответ */
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String next;
            while ((next = rd.readLine()) != null) {
                line = next;
            }
            rd.close();
            LOG.v(LOG_TAG, "Response: " + line);
            if (line.contains("error") || line.contains("Unknown") || line.contains("[]")) {
                loginOK = false;
                LOG.v(LOG_TAG, "error autorisation");
            } else {
                loginOK = true;
                LOG.v(LOG_TAG, "server connection! ");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return loginOK;
    }

    /**
     * Same delete request for a template, sent to post_pl_lib.php; here "[]" in the reply is not
     * treated as failure.
     */
    public Boolean post_del_item_pl_lib_optimum_new(String item) {
        loginOK = false;
        String line = "";
        try {
            URL postURL_new = new URL(site_android + "post_pl_lib.php");
            LOG.v(LOG_TAG, "postURL: " + postURL_new);
            // создаем соединение
            HttpURLConnection connection = (HttpURLConnection) postURL_new.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            String postData = (new Uri.Builder())
                    .appendQueryParameter("login", user("login"))
                    .appendQueryParameter("password", user("password"))

                    .appendQueryParameter("query", "del_item")
                    .appendQueryParameter("item", item)
                    .build().getEncodedQuery();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();
            connection.connect();
            /* Получаем ответ */
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String next;
            while ((next = rd.readLine()) != null) {
                line = next;
            }
            rd.close();
            LOG.v(LOG_TAG, "Response: " + line);
            if (line.contains("error") || line.contains("Unknown")) {
                loginOK = false;
                LOG.v(LOG_TAG, "error autorisation");
            } else {
                loginOK = true;
                LOG.v(LOG_TAG, "server connection! ");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return loginOK;
    }

    /**
     * Reports tariff s to the server with the current credentials. True only means the last reply
     * line has no error marker.
     */
    public Boolean subscribe_optimum_new(String s) {
        loginOK = false;
        String line = "";
        try {
            URL postURL_new = new URL(site_android + "post_sub2.php");
            LOG.v(LOG_TAG, "postURL: " + postURL_new);
            // создаем соединение
            HttpURLConnection connection = (HttpURLConnection) postURL_new.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            String postData = (new Uri.Builder())
                    .appendQueryParameter("login", user("login"))
                    .appendQueryParameter("password", user("password"))
                    .appendQueryParameter("query", "subscribe").appendQueryParameter("tarif", s)
                    .build().getEncodedQuery();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();
            connection.connect();
            /* Получаем ответ */
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String next;
            while ((next = rd.readLine()) != null) {
                line = next;
            }
            rd.close();
            LOG.v(LOG_TAG, "Response: " + line);
            if (line.contains("error") || line.contains("Unknown")) {
                loginOK = false;
                LOG.v(LOG_TAG, "error autorisation");
            } else {
                loginOK = true;
                LOG.v(LOG_TAG, "server connection! ");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return loginOK;
    }


    /**
     * Registers or refreshes the device user. It sends both device hashes, the credentials,
     * locale, Google subscription, fixed version strings, the FCM token and the phone model. Every
     * field of each returned JSON row is copied into the "system" preferences, and the raw last
     * reply line is returned, or "" on an error reply.
     */
    public String get_user() {

        DemoUser = "";
        LOG.v(LOG_TAG, "wifiMac: " + wifiMac() + " wifiMac_old : " + wifiMac_old());

        String uniq=   wifiMac();
        String uniq_old=   wifiMac_old();

        // Both values become 32-character lowercase hex MD5 strings: uniq from the combined
        // identity of wifiMac, uniq_old from the MAC-only identity of wifiMac_old.
        uniq=   md5(uniq);
        uniq_old=   md5(uniq_old);

        sPref = mCtx.getSharedPreferences("system", Context.MODE_PRIVATE);
        // This preference is read with default "Demo" here, while the banner methods default it to
        // "Premium".
        String saved_google = sPref.getString("google_sub", "Demo");
        SharedPreferences.Editor ed = sPref.edit();

        SharedPreferences my_pref = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = my_pref.edit();

        String phoneModel = Build.MODEL;
        // Despite its name, this holds the stored FCM token, which stays empty until
        // send_fcm_token has saved one.
        String deviceId = sPref.getString("FCM_token", "");

        LOG.d("DB_PL User", "version Code = "+"147");
        LOG.d("DB_PL User", "version Name = "+"3.47");
        LOG.d("DB_PL User", "Uniq = "+uniq);
        LOG.d("DB_PL User", "Uniq_old = "+uniq_old);
        LOG.d("DB_PL User", "login = "+user("login"));
        LOG.d("DB_PL User", "password = ***");
        LOG.d("DB_PL User", "FCM_token = "+deviceId);
        LOG.d("DB_PL User", "phone model = "+phoneModel);

        try {
            URL postURL_new = new URL(site_android+"get_balance_10.php");
            LOG.d(TAG, "postURL: " + postURL_new);

            // создаем соединение
            HttpURLConnection connection = (HttpURLConnection) postURL_new.openConnection();

            connection.setReadTimeout(15000);
            connection.setConnectTimeout(20000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);

            String postData = (new Uri.Builder())
                    .appendQueryParameter("query","get_demo_user")
                    .appendQueryParameter("login",user("login"))
                    .appendQueryParameter("password",user("password"))
                    .appendQueryParameter("uniq",uniq)
                    .appendQueryParameter("uniq_old",uniq_old)
                    .appendQueryParameter("locale",get_locale())
                    .appendQueryParameter("google",saved_google)
                    .appendQueryParameter("ver_code", "147")
                    .appendQueryParameter("ver_name", "3.47")
                    .appendQueryParameter("FCM_token", deviceId)
                    .appendQueryParameter("model", phoneModel)
                    .build()
                    .getEncodedQuery();

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();
            connection.connect();

            /* Получаем ответ */
            InputStream is = connection.getInputStream();

            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;

            line = "";

            String next;
            while ((next = rd.readLine()) != null) {
                line = next;
            }
            rd.close();

            LOG.d(TAG, "Разрываем соединение для освобождения ресурса");
            connection.disconnect();


            LOG.d(TAG, "Response: " + line);
            DemoUser ="";
            if (line.contains("error") || line.contains("Unknown")) {
                DemoUser ="";
            } else {
                // The raw line is kept even if it is not valid JSON; a parse failure below is
                // caught, stores nothing, and still returns this line.
                DemoUser =line;

                try {
                    JSONArray array = new JSONArray(DemoUser);

                    for (int i = 0; i < array.length(); i++) {
                        // get JSON object at specified position
                        JSONObject row = array.getJSONObject(i);

                        // add these values
                        ed.putString("DemoUser", row.getString("login")).apply();
                        // getAllSignals later filters signals by this id.
                        ed.putString("userid", row.getString("userid")).apply();
                        LOG.v("DB_PL User", "userID: "+row.getString("userid"));
                        // Stores the raw wifiMac() string. user("password") hashes it on later
                        // calls, so the demo password sent equals uniq.
                        ed.putString("password", wifiMac()).apply();
                        ed.putString("reg_date", row.getString("reg_date")).apply();
                        ed.putString("subscribe_date", row.getString("subscribe_date")).apply();
                        // get_tarif and the banner methods read this site tariff; "Demo" there
                        // makes them consult google_sub.
                        ed.putString("tarif", row.getString("tarif")).apply();
                        ed.putString("sub_days", row.getString("sub_days")).apply();
                        ed.putString("balance", row.getString("balance")).apply();
                        // The banner flags saved here are the server overrides the get_banner
                        // methods check for "0".
                        ed.putString("banner", row.getString("banner")).apply();
                        ed.putString("app_fut_sub", row.getString("app_fut_sub")).apply();
                        ed.putString("banner_int_start", row.getString("banner_int_start")).apply();
                        ed.putString("banner_int_chart", row.getString("banner_int_chart")).apply();
                        ed.putString("banner_int_close", row.getString("banner_int_close")).apply();
                        ed.putString("add_id", row.getString("add_id")).apply();
                        ed.putString("logs", row.getString("logs")).apply();
                        // replace_favorites_optimum_new posts this value back to the server.
                        ed.putString("forex", row.getString("forex")).apply();
                        ed.putString("show_invite_rate", row.getString("show_invite_rate")).apply();

                        // Schedule values are filled only while still empty, so a value the user
                        // has set is never replaced by the server default.
                        if (my_pref.getString("start", "").isEmpty()) {
                            editor.putString("start", row.getString("start_time")).apply();
                            LOG.v("DB", "Response: start изменен");
                        }
                        if (my_pref.getString("finish", "").isEmpty()) {
                            editor.putString("finish", row.getString("finish_time")).apply();
                            LOG.v("DB", "Response: finish изменен");
                        }
                        if (my_pref.getString("syncInterval", "").isEmpty()) {
                            editor.putString("syncInterval", row.getString("period")).apply();
                            LOG.v("DB", "Response: syncInterval изменен");
                        }


                        if (my_pref.getString("start_pic", "").isEmpty()) {
                            editor.putString("start_pic", row.getString("start_pic")).apply();
                            LOG.v("DB", "Response: start_pic изменен");
                        }
                        if (my_pref.getString("finish_pic", "").isEmpty()) {
                            editor.putString("finish_pic", row.getString("finish_pic")).apply();
                            LOG.v("DB", "Response: finish_pic изменен");
                        }
                        if (my_pref.getString("syncInterval_pic", "").isEmpty()) {
                            editor.putString("syncInterval_pic", row.getString("period_pic")).apply();
                            LOG.v("DB", "Response: syncInterval_pic изменен");
                        }

                        // When the stored versionName differs from "3.47", the new value is saved
                        // and the FCM token is re-sent on a background thread. This happens once
                        // per change of that literal.
                        if (!(my_pref.getString("versionName", "").equals("3.47"))) {

                            editor.putString("versionName", "3.47").apply();
                            send_fcm_token(deviceId);
                        }


                        // uniq_login holds the current day as yyyyMMdd, so the block below runs at
                        // most once per calendar day per device.
                        String pattern = "yyyyMMdd";
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                        String uniq_login = simpleDateFormat.format(new Date(System.currentTimeMillis() / 1000L * 1000L));
                        if (!(my_pref.getString("uniq_login", "").equals(uniq_login))) {
                            editor.putString("uniq_login", uniq_login).apply();
                            LOG.v("DB", "uniq_login - уникальный логин");

                            AudioManager audioManager = (AudioManager) mCtx.getSystemService(Context.AUDIO_SERVICE);
                            String widgetsVoice = "";
                            // Maps the ringer mode to the analytics label. Silent gives
                            // "OffSound", vibrate gives "Vibrate", and normal gives "Voice" or
                            // "OnlySound" depending on the "voice" preference, which defaults to
                            // true.
                            int mode = audioManager.getRingerMode();
                            if (mode == AudioManager.RINGER_MODE_SILENT) {
                                     LOG.d(TAG, " audio vibrate ");
                                widgetsVoice = "OffSound";
                            }
                            if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                                    LOG.d(TAG, " audio vibrate ");
                                widgetsVoice = "Vibrate";
                            }
                            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                                if (my_pref.getBoolean("voice", true)) {
                                    widgetsVoice = "Voice";
                                } else
                                    widgetsVoice = "OnlySound";
                            }
                            // getTracker may return null; then no event is sent, although
                            // uniq_login has already been updated for the day.
                            Tracker mTracker = getTracker();
                            if (mTracker != null) {
                                 mTracker.set("&uid", row.getString("login"));
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("UniqLogin")
                                        .setAction(row.getString("tarif"))
                                        .setLabel(widgetsVoice)
                                        .build());
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Theme")
                                        .setAction(Constants_app.theme)
                                        .build());
                            }
                        }
                    }
                    ed.clear();

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return DemoUser;
    }

//----------------------
    // Удалили удаленные или просмотренные сигналы на сервере
    public Boolean post_del_item_signals(String item) {
        String line = "";
        loginOK = false;
        try {
            URL postURL_new = new URL(site_android + "l_droid.php");
            LOG.v(LOG_TAG, "postURL_new: " + postURL_new);
            // создаем соединение
            HttpURLConnection connection = (HttpURLConnection) postURL_new.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            String postData = (new Uri.Builder()).appendQueryParameter("login", user("login")).appendQueryParameter("password", user("password")).appendQueryParameter("query", "del_item").appendQueryParameter("item", item).build().getEncodedQuery();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();
            connection.connect();
            /* Получаем ответ */
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String next;
            while ((next = rd.readLine()) != null) {
                line = next;
            }
            rd.close();
            LOG.v(LOG_TAG, "Response: " + line);
            if (line.contains("error") || line.contains("Unknown")) {
                loginOK = false;
                LOG.v(LOG_TAG, "error autorisation ");
            } else {
                loginOK = true;
                LOG.v(LOG_TAG, "server connection! ");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return loginOK;
    }

    /**
     * Deletes a trade on the server through get_trade.php with query "del_item"; the local trade
     * row is not touched.
     */
    public Boolean post_del_item_portfolio(String item) {
        loginOK = false;
        String line = "";
        try {
            URL postURL_new = new URL(site_android + "get_trade.php");
            LOG.v(LOG_TAG, "postURL_new: " + postURL_new);
            // создаем соединение
            HttpURLConnection connection = (HttpURLConnection) postURL_new.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            String postData = (new Uri.Builder())
                    .appendQueryParameter("login", user("login"))
                    .appendQueryParameter("password", user("password"))
                    .appendQueryParameter("query", "del_item")
                    .appendQueryParameter("item", item)
                    .build().getEncodedQuery();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();
            connection.connect();
            /* Получаем ответ */
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String next;
            while ((next = rd.readLine()) != null) {
                line = next;
            }
            rd.close();
            LOG.v(LOG_TAG, "Response: " + line);
            if (line.contains("error") || line.contains("Unknown")) {
                loginOK = false;
                LOG.v(LOG_TAG, "error autorisation Response: ");
            } else {
                loginOK = true;
                LOG.v(LOG_TAG, "server connection! ");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return loginOK;
    }

    /**
     * Asks the server to delete all of this user's signals. Local signals are cleared separately,
     * for instance with delAllRec.
     */
    public Boolean post_del_all_item_signals() {
        loginOK = false;
        String line = "";
        try {
            URL postURL_new = new URL(site_android + "l_droid.php");
            LOG.v(LOG_TAG, "postURL_new: " + postURL_new);
            // создаем соединение
            HttpURLConnection connection = (HttpURLConnection) postURL_new.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            String postData = (new Uri.Builder()).appendQueryParameter("login", user("login")).appendQueryParameter("password", user("password")).appendQueryParameter("query", "del_all_item").build().getEncodedQuery();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();
            connection.connect();
            /* Получаем ответ */
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String next;
            while ((next = rd.readLine()) != null) {
                line = next;
            }
            rd.close();
            LOG.v(LOG_TAG, "Response: " + line);
            if (line.contains("error") || line.contains("Unknown")) {
                loginOK = false;
                LOG.v(LOG_TAG, "error autorisation");
            } else {
                loginOK = true;
                LOG.v(LOG_TAG, "server connection! ");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return loginOK;
    }

    // Удаление всех сигналов архива на сервере
    public Boolean post_del_all_item_signals_arch() {
        // Sends only the credentials and the query; the reply is judged by the usual "error" and
        // "Unknown" markers.
        loginOK = false;
        String line = "";
        try {
            URL postURL_new = new URL(site_android + "l_droid.php");
            LOG.v(LOG_TAG, "postURL_new: " + postURL_new);
            // создаем соединение
            HttpURLConnection connection = (HttpURLConnection) postURL_new.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            String postData = (new Uri.Builder()).appendQueryParameter("login", user("login")).appendQueryParameter("password", user("password")).appendQueryParameter("query", "del_all_item_arch").build().getEncodedQuery();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();
            connection.connect();
            /* Получаем ответ */
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String next;
            while ((next = rd.readLine()) != null) {
                line = next;
            }
            rd.close();
            LOG.v(LOG_TAG, "Response: " + line);
            if (line.contains("error") || line.contains("Unknown")) {
                loginOK = false;
                LOG.v(LOG_TAG, "error autorisation");
            } else {
                loginOK = true;
                LOG.v(LOG_TAG, "server connection! ");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return loginOK;
    }

    // Удаляем сигнал из архива на сервере
    public Boolean post_del_item_signals_arch(String item) {
        // The item id identifies the archived signal on the server; the local signal_arch row is
        // left as it is.
        loginOK = false;
        String line = "";
        try {
            URL postURL_new = new URL(site_android + "l_droid.php");
            LOG.v(LOG_TAG, "postURL_new: " + postURL_new);
            // создаем соединение
            HttpURLConnection connection = (HttpURLConnection) postURL_new.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            String postData = (new Uri.Builder()).appendQueryParameter("login", user("login")).appendQueryParameter("password", user("password")).appendQueryParameter("query", "del_item_arch").appendQueryParameter("item", item).build().getEncodedQuery();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();
            connection.connect();
            /* Получаем ответ */
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String next;
            while ((next = rd.readLine()) != null) {
                line = next;
            }
            rd.close();
            if (line.contains("error") || line.contains("Unknown")) {
                loginOK = false;
                LOG.v(LOG_TAG, "error autorisation Response: " + line);
            } else {
                loginOK = true;
                LOG.v(LOG_TAG, "server connection! Response: " + line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return loginOK;
    }

    // Добавляем сигнал в архив на сервере
    public Boolean post_arch_item_signals(String item) {
        // Archives one signal on the server; copyRec makes the matching local copy into
        // signal_arch.
        loginOK = false;
        String line = "";
        try {
            URL postURL_new = new URL(site_android + "l_droid.php");


            LOG.v(LOG_TAG, "postURL_new: " + postURL_new);
            // создаем соединение
            HttpURLConnection connection = (HttpURLConnection) postURL_new.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            String postData = (new Uri.Builder()).appendQueryParameter("login", user("login")).appendQueryParameter("password", user("password")).appendQueryParameter("query", "item_arch").appendQueryParameter("item", item).build().getEncodedQuery();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();
            connection.connect();
            /* Получаем ответ */
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String next;
            while ((next = rd.readLine()) != null) {
                line = next;
            }
            rd.close();
            if (line.contains("error") || line.contains("Unknown")) {
                loginOK = false;
                LOG.v(LOG_TAG, "error autorisation Response: " + line);
            } else {
                loginOK = true;
                LOG.v(LOG_TAG, "server connection! Response: " + line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return loginOK;
    }


    /**
     * Saves the token before posting, so get_user and request_fcm_token read the same value. The
     * post runs on a new thread, as Android does not allow network calls on the main thread.
     */
    public void send_fcm_token ( final String refreshedToken) {

        sPref = mCtx.getSharedPreferences("system", Context.MODE_PRIVATE);
        sPref.edit().putString("FCM_token", refreshedToken).apply();

        Thread t = new Thread(new Runnable() {
            public void run() {
                request_fcm_token(refreshedToken);
             }
        });
        t.start(); // запускаем поток
    }



    /**
     * Unlike the sync methods, this keeps the whole reply, concatenating all lines, and only logs
     * it. IO errors are printed and the buffer returned as filled so far.
     */
    private StringBuffer request_fcm_token(String token) {


        StringBuffer chaine = new StringBuffer("");
        try {
            URL url = new URL(Constants_app.domain + "/android/fcm/post_token.php");


            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            String phoneModel = Build.MODEL;
            if( phoneModel==null || phoneModel.isEmpty()){
                phoneModel = Build.MODEL;
            }

            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);

            LOG.d(TAG, "send new FCM token: " + token);

            String postData = (new Uri.Builder())
                    .appendQueryParameter("login", user("login"))
                    .appendQueryParameter("password", user("password"))
                    .appendQueryParameter("token", token)
                    .appendQueryParameter("model", phoneModel)
                    .build()
                    .getEncodedQuery();

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();
            connection.connect();

            /* Получаем ответ */
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = rd.readLine()) != null) {

                chaine.append(line);
            }
            LOG.v(LOG_TAG,"postURL: "+chaine);
            rd.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return chaine;
    }

    /**
     * Posts the message on a new thread; the caller gets no result or error back.
     */
    public void send_message (final String mess,final String id_mess) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                request(mess,id_mess);


            }
        });
        t.start(); // запускаем поток
    }

    /**
     * Sends the message with its id, the current credentials and a fixed "android" marker; the
     * concatenated reply is only logged.
     */
    private StringBuffer request(String message, String id_mess) {


        StringBuffer chaine = new StringBuffer("");
        try {

            String url = Constants_app.domain + "/assets/get/link_message_android.php";

            URL u = new URL(url);
            String line = "";

            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            String postData = (new Uri.Builder())
                    .appendQueryParameter("login", user("login"))
                    .appendQueryParameter("password", user("password"))
                    .appendQueryParameter("id", id_mess)
                    .appendQueryParameter("message", message)
                    .appendQueryParameter("android", "android")

                    .build()
                    .getEncodedQuery();

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();

            connection.connect();


            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            while ((line = rd.readLine()) != null) {
                chaine.append(line);
            }
            LOG.v(LOG_TAG, "send_message - postURL: " + chaine);
            rd.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return chaine;
    }

    /**
     * Hex-encodes the digest as two lowercase digits per byte, high nibble first, so byte 0x0A
     * becomes "0a" and a 16-byte MD5 gives 32 characters. getBytes uses the platform default
     * charset, and "" is returned if MD5 is unavailable.
     */
    public String md5(String string) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(string.getBytes());
            byte[] digest = md5.digest();
            int len = digest.length;
            // len << 1 reserves two characters per digest byte, 32 for MD5.
            StringBuilder sb = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                sb.append(Character.forDigit((digest[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(digest[i] & 0x0f, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    // Класс по созданию и управлению БД
    private class DBHelper extends SQLiteOpenHelper {

        /**
         * Passes the file name and version through; SQLiteOpenHelper compares that version with
         * the one stored in the file to choose between onCreate and onUpgrade.
         */
        public DBHelper(Context context, String name,
                        SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        boolean isTableExists(SQLiteDatabase db, String tableName) {
            // A null name, a null database or a closed one reports false without querying.
            if (tableName == null || db == null || !db.isOpen()) {
                return false;
            }
            // Counts sqlite_master entries of type table with this exact name; the onUpgrade steps
            // use it to drop only tables that exist.
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[] {"table", tableName});
            if (!cursor.moveToFirst()) {
                return false;
            }
            int count = cursor.getInt(0);
            cursor.close();
            return count > 0;
        }


        // создаем новые таблицы
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds the full schema for a new file. Each table here must match its twin in
            // onUpgrade, and favorites must keep exactly the column order of seccode, because
            // add_fav_item copies rows with select *.
            LOG.i(LOG_TAG, "--- onCreate database ---");
            // создаем таблицы с полями
            db.execSQL("create table signals (_id integer primary key,readed text,user text,message text,voice text,normal_date text,datetime text,flag text,color text);");

            db.execSQL("create table notify (_id integer primary key autoincrement,date text,summ integer);");

            // Mirrors signals column for column so copyRec can copy a row with select *.
            db.execSQL("create table signal_arch (_id integer primary key,readed text,user text,message text,voice text,normal_date text,datetime text,flag text,color text);");

            db.execSQL("create table pl (" + COLUMN_ID + " integer primary key," + "price text," + "seccode text," + "up_dwn text," + "datetime text," + "pager text," + "comment text," + AGE + " text," + "delta text," + "pause text," + "flag text," + "color text," + "disable text" + ");");

            // Index on pl.seccode, the column getAllDataPL matches against seccode.
            db.execSQL("CREATE INDEX idx_sec_pl ON pl(seccode);");

            db.execSQL("create table pl_lib (" + COLUMN_ID + " integer primary key," + "price text," + "seccode text," + "up_dwn text," + "datetime text," + "pager text," + "comment text," + AGE + " text," + "delta text," + "pause text," + "flag text," + "color text" + ");");

            db.execSQL("create table seccode (_id integer primary key,seccode_trans text,seccode text,section text,full_name text,price text,pips text,percent text,time text,flag text,sort integer,go text,price_step text,step_price text,yahoo text);");

            db.execSQL("create table favorites (_id integer primary key,seccode_trans text,seccode text,section text,full_name text,price text,pips text,percent text,time text,flag text,sort integer,go text,price_step text,step_price text,yahoo text);");
            // Index on favorites.seccode_trans, the column that up_fav, down_fav, delRecFav and
            // getFavorites look up.
            db.execSQL("CREATE INDEX idx_sec ON favorites(seccode_trans);");

            // quantity is an integer so that get_id_seccode_trade can read it with getInt and flip
            // its sign.
            db.execSQL("create table trade (" + COLUMN_ID + " integer primary key," + "seccode_id integer," + "seccode text," + "comment text," + "operation text," + DB.COLUMN_DATETIME + " text," + "quantity integer," + "value text," + "price text," + "flag text" + ");");

        }

        // обновляем таблицы
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LOG.d(LOG_TAG, " --- onUpgrade database from " + oldVersion + " to " + newVersion + " version --- ");

            // Runs for any version increase. Every table except favorites is dropped if present
            // and rebuilt empty. All steps share one transaction: if any statement throws,
            // endTransaction in the finally block rolls everything back and the exception
            // propagates.
            if(oldVersion<newVersion) {
                try {
                    db.beginTransaction();

                    if (isTableExists(db, "signals")) {
                        db.execSQL("drop table signals;");
                    }
                    db.execSQL("create table signals (_id integer primary key,readed text,user text,message text,voice text,normal_date text,datetime text,flag text,color text);");


                    if (isTableExists(db, "notify")) {
                        db.execSQL("drop table notify;");
                    }
                    db.execSQL("create table notify (_id integer primary key autoincrement,date text,summ integer);");

                    if (isTableExists(db, "pl")) {
                        db.execSQL("drop table pl;");
                    }
                    db.execSQL("create table pl (" + COLUMN_ID + " integer primary key," + "price text," + "seccode text," + "up_dwn text," + "datetime text," + "pager text," + "comment text," + AGE + " text," + "delta text," + "pause text," + "flag text," + "color text," + "disable text" + ");");
                    // Built with COLUMN_SECCODE, which names the same seccode column as the index
                    // in onCreate.
                    db.execSQL("CREATE INDEX idx_sec_pl ON pl(" + COLUMN_SECCODE + ");");

                    if (isTableExists(db, "pl_lib")) {
                        db.execSQL("drop table pl_lib;");
                    }
                    db.execSQL("create table pl_lib (" + COLUMN_ID + " integer primary key," + "price text," + "seccode text," + "up_dwn text," + "datetime text," + "pager text," + "comment text," + AGE + " text," + "delta text," + "pause text," + "flag text," + "color text" + ");");

                    if (isTableExists(db, "signal_arch")) {
                        db.execSQL("drop table signal_arch;");
                    }
                    db.execSQL("create table signal_arch (_id integer primary key,readed text,user text,message text,voice text,normal_date text,datetime text,flag text,color text);");


                    if (isTableExists(db, "seccode")) {
                        db.execSQL("drop table seccode;");
                    }
                    db.execSQL("create table seccode (_id integer primary key,seccode_trans text,seccode text,section text,full_name text,price text,pips text,percent text,time text,flag text,sort integer,go text,price_step text,step_price text,yahoo text);");

                    // избранное пересоздаётся только при обновлении со старых версий
                    if(oldVersion < 55) {
                        // Files older than version 55 lose their favorites here. From 55 on,
                        // favorites and their sort order survive upgrades.
                        db.execSQL("drop table favorites;");
                        db.execSQL("create table favorites (_id integer primary key,seccode_trans text,seccode text,section text,full_name text,price text,pips text,percent text,time text,flag text,sort integer,go text,price_step text,step_price text,yahoo text);");
                    }


                    if (isTableExists(db, "trade")) {
                        db.execSQL("drop table " + "trade" + ";");
                    }
                    db.execSQL("create table " + "trade" + " (" + COLUMN_ID + " integer primary key," + "seccode_id integer," + "seccode text," + "comment text," + "operation text," + DB.COLUMN_DATETIME + " text," + "quantity integer," + "value text," + "price text," + "flag text" + ");");

                    // Only marks the transaction as successful; the commit happens when
                    // endTransaction runs in the finally block.
                    db.setTransactionSuccessful();

                } finally {
                    db.endTransaction();
                }
            }
        }
    }

}
