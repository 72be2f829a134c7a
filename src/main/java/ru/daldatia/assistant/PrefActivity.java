/*
 * Builds the app's whole settings tree in code and reacts when settings change. onCreate applies
 * the theme and orientation, opens the DB helper and calls view_pref, which adds account,
 * delivery, sound, interface and version screens to an empty root. User settings live in the
 * default SharedPreferences, while account and subscription data come from the private "system"
 * file. The time pickers and the ringtone picker write values back, and onSharedPreferenceChanged,
 * registered only between onResume and onPause, then refreshes summaries and reschedules alarms
 * through AlarmManagerBroadcastReceiver. Server calls for subscriptions and the demo user run in
 * the two inner AsyncTask classes and hand their results back through fields.
 */
package ru.daldatia.assistant;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import ru.daldatia.assistant.globals.Constants_app;
import ru.daldatia.assistant.service.AlarmManagerBroadcastReceiver;
import ru.daldatia.assistant.utils.LOG;

/**
 * The class builds on the framework PreferenceActivity, whose preference APIs are deprecated,
 * hence the suppression. The activity also acts as its own listener for changes to the default
 * preferences.
 */
@SuppressWarnings("deprecation")
public class PrefActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * enable is kept as the inverse of the IntelectNotify setting. isAccount is set in view_pref
     * when an account of the app's type exists, and it selects which account entries are built.
     * CheckboxPreference and CheckboxPreferenceINotif cache the checkbox values read last.
     */
    boolean enable = true, isAccount = false, chbSubscribe, CheckboxPreference, CheckboxPreferenceINotif;
    /**
     * State for the tap counter on the version entry: the time of the previous tap in milliseconds
     * and how many quick taps have followed it.
     */
    long lastClickTime = 0;
    int numClick = 0;
    /**
     * Ringtone URI string last read from or written to select_sound; an empty value means the
     * system default tone.
     */
    String tonePath;
    /**
     * Created in view_pref; until then startRepeatingTimer and cancelRepeatingTimer only show an
     * "Alarm is null" toast.
     */
    private AlarmManagerBroadcastReceiver alarm;
    /**
     * Largest gap in milliseconds between two taps on the version entry for the second tap to
     * count as consecutive.
     */
    private static final long DOUBLE_CLICK_TIME_DELTA = 1000;
    /**
     * Result of the last subscription post, written on the worker thread by PostSubTask and read
     * in its onPostExecute.
     */
    Boolean loginOK;
    private AppCompatDelegate mDelegate;
    private Toolbar mToolbar;
    private AccountManager mAccountManager;
    private final int REQ_SIGNUP = 1;
    final String LOG_TAG = "myLogs";
    /**
     * DemoUser is filled by GetUser from the DB helper; account_name holds the account or demo
     * user name shown in the account entry.
     */
    String account_name, tarif_subscribe, tarif, DemoUser;
    DB db;
    AlertDialog.Builder ad;
    PostSubTask postSubTask;
    GetUser getUserTask;
    /**
     * Private "system" preferences holding account data such as DemoUser, balance, tarif,
     * sub_days, google_sub and app_fut_sub, kept apart from the default preferences that back the
     * settings UI.
     */
    SharedPreferences sPref;

    /**
     * Called for changes to the default preferences only while the activity is resumed. Each
     * handled key refreshes its summary from the new value and calls startRepeatingTimer(false),
     * so the alarms are rescheduled without a toast. The time-picker callbacks only save a value,
     * and it is this method that updates the screen. Keys not listed here have no effect.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Both branches call the same method, which re-reads IntelectNotify itself: it starts the
        // alarms with a toast when the value is true and cancels them when false. Only enable
        // differs between the branches.
        if (key.equals("IntelectNotify")) {
            CheckboxPreferenceINotif = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("IntelectNotify", true);
            if (CheckboxPreferenceINotif) {
                enable = false;
                start_stop_service_intelect_notify();
            } else {
                enable = true;
                start_stop_service_intelect_notify();
            }
        }
        if (key.equals("start")) {
            Preference preference = findPreference("start");
            // The fallback text only appears if the key has been removed, because the change being
            // handled normally stores a value.
            preference.setSummary(sharedPreferences.getString("start", "04:00"));
            startRepeatingTimer(false);
        }
        if (key.equals("finish")) {
            Preference preference = findPreference("finish");
            preference.setSummary(sharedPreferences.getString("finish", "23:59"));
            startRepeatingTimer(false);
        }
        if (key.equals("start_pic")) {
            Preference preference = findPreference("start_pic");
            preference.setSummary(sharedPreferences.getString("start_pic", "07:00"));
            startRepeatingTimer(false);
        }
        if (key.equals("finish_pic")) {
            Preference preference = findPreference("finish_pic");
            preference.setSummary(sharedPreferences.getString("finish_pic", "22:00"));
            startRepeatingTimer(false);
        }
        if (key.equals("week_days")) {
            Preference preference = findPreference("week_days");
            preference.setSummary(sharedPreferences.getString("week_days", ""));
            startRepeatingTimer(false);
        }
        // Covers changes to select_sound made while the activity is resumed. The summary then
        // shows the stored URI string; onActivityResult is the path that shows the ringtone title
        // instead.
        if (key.equals("select_sound")) {
            LOG.d("myLogs", "select_sound 1");
            Preference preference = findPreference("select_sound");
            preference.setSummary(sharedPreferences.getString("select_sound", ""));
            startRepeatingTimer(false);
        }
    }

    /**
     * Request code 3 is the one SelectSound uses for the ringtone picker. The picked URI is stored
     * under select_sound and the summary is set to the ringtone title right here. The listener
     * cannot do it, because the activity is paused while the picker is open and the listener is
     * only registered again in onResume, which runs after this callback. When silence is picked
     * the extra is null and nothing changes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 3) {
            Uri uri = data
                    .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            if (uri != null) {
                tonePath = uri.toString();
                Ringtone ringtone = RingtoneManager.getRingtone(this,
                        Uri.parse(tonePath));
                String name = ringtone.getTitle(this);
                LOG.i("tonepath", tonePath + "   name:" + name);
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("select_sound", tonePath).apply();
                LOG.d("myLogs", "select_sound 0 ");
                Preference preference = findPreference("select_sound");
                preference.setSummary(name);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read first because view_pref uses it for the demo user name and the subscription data.
        sPref = getSharedPreferences("system", MODE_PRIVATE);
        db = new DB(this);
        // The theme must be set before super.onCreate so the activity's views are built with it.
        // Any value other than the three known names falls back to the black theme, the same as
        // "black".
        switch (Constants_app.theme
        ) {
            case "dark":
                setTheme(R.style.AppThemeDrawerGrey);
                break;
            case "black":
                setTheme(R.style.AppThemeDrawerBlack);
                break;
            case "light":
                setTheme(R.style.AppThemeDrawer);
                break;
            default:
                setTheme(R.style.AppThemeDrawerBlack);
                break;
        }
        // set_orientation and db.set_lang run before super.onCreate, like setTheme.
        set_orientation();
        db.set_lang();
        super.onCreate(savedInstanceState);
        // The DB helper is opened before view_pref, which calls get_lang on it and, from the
        // version entry, user and send_message.
        db.open();
        view_pref();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so onSharedPreferenceChanged only fires while
        // the screen is in the foreground.
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen was set in view_pref during onCreate, so it exists here. Its preferences are
        // the default SharedPreferences, the same store the time-picker callbacks write to.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        LOG.d("myLogs", "Pref: onResume()");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        LOG.d("myLogs", "Pref: onRestart()");
    }

    /**
     * Builds the full preference hierarchy in code on a new, empty root screen. Each entry is
     * added before findPreference looks it up, because the lookup searches the attached hierarchy.
     * Once attached, a preference has loaded its stored value, which is why getValue and getEntry
     * are read only after adding. The account section depends on whether an account exists and on
     * db.get_lang(), and the sound section differs by Android version.
     */
    public void view_pref() {
        mAccountManager = AccountManager.get(this);
        alarm = new AlarmManagerBroadcastReceiver();
        // Only the first account of the "ru.daldatia" type is used; without one, the name comes
        // from the "DemoUser" value in the "system" preferences.
        final Account[] accounts = mAccountManager.getAccountsByType("ru.daldatia");
        // isAccount starts false and only this line sets it, so it reflects the accounts that
        // existed when the screen was built.
        if (accounts.length > 0) {
            isAccount = true;
        }
        PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(this);
        // The root has to be set before any findPreference call below, since lookups search this
        // screen.
        setPreferenceScreen(preferenceScreen);
        if (isAccount) {
            account_name = accounts[0].name;
        } else {
            account_name = sPref.getString("DemoUser", "");
        }
        // The account sub-screen is always added and filled by the branches below. When no account
        // exists it stays empty, and a click on it starts account creation instead (see the end of
        // this method).
        android.preference.PreferenceScreen pref_subscribe = getPreferenceManager().createPreferenceScreen(this);
        pref_subscribe.setKey("pref_account");
        pref_subscribe.setTitle(getResources().getText(R.string.account));
        pref_subscribe.setSummary(getResources().getText(R.string.settings));
        preferenceScreen.addPreference(pref_subscribe);
        // With an account and db.get_lang() true, the entries have Russian labels: a summary with
        // balance, remaining days and tariff here, and the tariff list further below.
        if (isAccount && db.get_lang()) {
            PreferenceCategory category_subscribe = new PreferenceCategory(this);
            category_subscribe.setKey("cur_subscribe");
            category_subscribe.setTitle("Текущая подписка");
            pref_subscribe.addPreference(category_subscribe);
            sPref = getSharedPreferences("system", 0);
            // A missing "sub_days" (default "") or any non-numeric value shows as 0. Negative
            // counts are clamped to 0 for display.
            int sub_days = 0;
            try {
                sub_days = Integer.parseInt(sPref.getString("sub_days", ""));
            } catch (NumberFormatException e) {
            }
            if (sub_days <= 0) sub_days = 0;
            String balance = sPref.getString("balance", "");
            String tarif = sPref.getString("tarif", "");
            String google_sub = sPref.getString("google_sub", "Demo");
            // When the stored tariff is "Demo" but google_sub holds something else, that value is
            // shown as the tariff with 999 days. For example, tarif "Demo" with google_sub "A"
            // displays tariff "A" and 999 days, whatever sub_days held.
            if(tarif.equals("Demo")&& !google_sub.equals("Demo")){tarif = google_sub;sub_days = 999;}

            account_name = accounts[0].name;
            String summary = "Баланс (руб.): " + balance + " \nОсталось подписки (дней): " + sub_days
                    + " \nТекущая подписка: " + tarif;
            Preference prefNAME = new Preference(this);
            prefNAME.setKey("account");
            prefNAME.setTitle("Пользователь: " + account_name);
            prefNAME.setSummary(summary);
            pref_subscribe.addPreference(prefNAME);
        }
        // With an account and db.get_lang() false, only the tariff is shown, in English. It uses
        // the same google_sub fallback but shows no day count or balance.
        if (isAccount && !db.get_lang()) {
            sPref = getSharedPreferences("system", 0);
            sPref.getString("balance", "");
            String tarif = sPref.getString("tarif", "");
            String google_sub = sPref.getString("google_sub", "Demo");
            if(tarif.equals("Demo")&& !google_sub.equals("Demo")){tarif = google_sub;}
            String summary = "Current subscription: " + tarif;
            Preference prefNAME = new Preference(this);
            prefNAME.setKey("account");
            account_name = accounts[0].name;
            prefNAME.setTitle("User: " + account_name);
            prefNAME.setSummary(summary);
            pref_subscribe.addPreference(prefNAME);
        }
        if (isAccount && db.get_lang()) {
            PreferenceCategory category_subscribe = new PreferenceCategory(this);
            category_subscribe.setKey("cat_account");
            category_subscribe.setTitle("Продление подписки");
            pref_subscribe.addPreference(category_subscribe);
            // Tariff list for renewing the subscription; its labels and stored values come from
            // the entries and entry_values array resources.
            ListPreference prefTarif = new ListPreference(this);
            prefTarif.setKey("tarif_subscribe");
            prefTarif.setTitle("Вид подписки");
            prefTarif.setEntries(getResources().getTextArray(R.array.entries));
            prefTarif.setEntryValues(getResources().getTextArray(R.array.entry_values));
            prefTarif.setDialogTitle("Вид подписки");
            pref_subscribe.addPreference(prefTarif);
            prefTarif = (ListPreference) findPreference("tarif_subscribe");
            // getValue is null when nothing has been stored under tarif_subscribe yet; the second
            // entry value is then selected, which also saves it.
            if (prefTarif.getValue() == null) {
                prefTarif.setValueIndex(1);
            }
            prefTarif.setSummary(prefTarif.getValue()+"");
            // A non-empty app_fut_sub in the system preferences overrides the stored choice, both
            // in the saved value and in the summary.
            String app_fut_sub = sPref.getString("app_fut_sub", "");
            if(!app_fut_sub.equals("")&&!app_fut_sub.isEmpty()){
                prefTarif.setValue(app_fut_sub);
                prefTarif.setSummary(app_fut_sub);
            }
            // Choosing a tariff goes through start_stop_subscribe, which opens SubscribeActivity
            // and posts the choice to the server at the same time. Returning true lets the list
            // store the new value.
            prefTarif.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    start_stop_subscribe(newValue.toString());
                    preference.setSummary(newValue.toString());
                    return true;
                }
            });
        }

        //notify
        android.preference.PreferenceScreen pref_notify = getPreferenceManager().createPreferenceScreen(this);
        // Shares the key set_sound with the sound screen below; no lookup in this class uses that
        // key.
        pref_notify.setKey("set_sound");
        pref_notify.setTitle(getResources().getString(R.string.delivery_settings));
        pref_notify.setSummary(getResources().getString(R.string.settings_mode_notiec));
        preferenceScreen.addPreference(pref_notify);
        PreferenceCategory category_notify = new PreferenceCategory(this);
        category_notify.setKey("notify");
        category_notify.setTitle(getResources().getString(R.string.title_notif));
        pref_notify.addPreference(category_notify);
        CheckBoxPreference prefNotify = new CheckBoxPreference(this);
        prefNotify.setKey("IntelectNotify");
        prefNotify.setTitle(getResources().getString(R.string.notif_enable));
        // Defaults to true, matching the true fallback used wherever IntelectNotify is read, so an
        // unset value means notifications are on.
        prefNotify.setDefaultValue(true);
        prefNotify.setSummary(getResources().getString(R.string.notif_resume));
        pref_notify.addPreference(prefNotify);

        prefNotify = new CheckBoxPreference(this);
        prefNotify.setKey("isRepeatNotify");
        prefNotify.setTitle(getResources().getString(R.string.repeat_notif_enable));
        prefNotify.setDefaultValue(false);
        prefNotify.setSummary(getResources().getString(R.string.repeat_notif_resume));
        pref_notify.addPreference(prefNotify);
        PreferenceCategory category_shedule = new PreferenceCategory(this);
        category_shedule.setKey("shedule");
        category_shedule.setTitle(getResources().getString(R.string.shedule));
        pref_notify.addPreference(category_shedule);
        // The schedule entries are plain Preference objects that do not display stored values
        // themselves, so their summaries are read straight from the default preferences.
        SharedPreferences prefs_notify = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        android.preference.Preference pref_start = new android.preference.Preference(this);
        pref_start.setKey("start");
        pref_start.setTitle(getResources().getString(R.string.start_time));
        // Shows 05:00 when nothing is stored; in that case the picker itself opens at 00:01
        // (createdDialog_start).
        pref_start.setSummary(prefs_notify.getString("start", "05:00"));
        android.preference.Preference pref_finish = new android.preference.Preference(this);
        pref_finish.setKey("finish");
        pref_finish.setTitle(getResources().getString(R.string.finish));
        pref_finish.setSummary(prefs_notify.getString("finish", "23:59"));
        pref_notify.addPreference(pref_start);
        pref_notify.addPreference(pref_finish);
        Preference preference_start = findPreference("start");
        // A click opens the 24-hour picker. myCallBack_start saves the chosen time, and
        // onSharedPreferenceChanged then updates this summary.
        preference_start.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                create_date_start();
                return true;
            }
        });
        // Same flow for the finish time, through createdDialog_finish and myCallBack_finish.
        Preference preference_finish = findPreference("finish");
        preference_finish.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                create_date_finish();
                return true;
            }
        });


        // Read here so enable starts as the inverse of the stored setting before any change
        // arrives in onSharedPreferenceChanged.
        CheckboxPreferenceINotif = prefs_notify.getBoolean("IntelectNotify", true);
        enable = !CheckboxPreferenceINotif;

        //sound
        android.preference.PreferenceScreen pref_sound = getPreferenceManager().createPreferenceScreen(this);
        pref_sound.setKey("set_sound");
        pref_sound.setTitle(getResources().getText(R.string.sound_settings));
        pref_sound.setSummary(getResources().getText(R.string.sound_set_discr));
        preferenceScreen.addPreference(pref_sound);
        PreferenceCategory category_sound = new PreferenceCategory(this);
        category_sound.setKey("sound");
        category_sound.setTitle(getResources().getText(R.string.title_sound));
        pref_sound.addPreference(category_sound);
        // Before Android 8.0 the app shows its own sound, vibration, ringtone and voice settings.
        // From 8.0 on, sound settings are left to the system notification settings page, and only
        // a link to it and the voice checkbox are shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {


            // While like_sound is unchecked, the system-settings summary is shown and the three
            // entries that depend on it are disabled.
            CheckBoxPreference chxLikeSound = new CheckBoxPreference(this);
            chxLikeSound.setKey("like_sound");
            chxLikeSound.setTitle(getResources().getText(R.string.your_settings));
            chxLikeSound.setDefaultValue(false);
            chxLikeSound.setSummaryOff(getResources().getText(R.string.system_settings_enabled));
            chxLikeSound.setSummaryOn(getResources().getText(R.string.your_settings_enabled));
            pref_sound.addPreference(chxLikeSound);

            CheckBoxPreference chxSound = new CheckBoxPreference(this);
            chxSound.setKey("sound");
            chxSound.setTitle(getResources().getText(R.string.play_sound));
            chxSound.setDefaultValue(true);
            pref_sound.addPreference(chxSound);

            CheckBoxPreference chxVibro = new CheckBoxPreference(this);
            chxVibro.setKey("vibro");
            chxVibro.setTitle(R.string.vibrate);
            chxVibro.setDefaultValue(true);
            pref_sound.addPreference(chxVibro);

            String sound;
            tonePath = prefs_notify.getString("select_sound", "");
            // An empty stored path means the system default tone. A non-empty path that no longer
            // resolves may make getRingtone return null; it shows as "Default" too.
            if (!tonePath.isEmpty()) {
                Ringtone ringtone = RingtoneManager.getRingtone(this,
                        Uri.parse(tonePath));
                sound = ringtone != null ? ringtone.getTitle(this) : "Default";
            } else sound = "Default";
            android.preference.PreferenceScreen pref_select_sound = getPreferenceManager().createPreferenceScreen(this);
            pref_select_sound.setKey("select_sound");
            pref_select_sound.setTitle(getResources().getText(R.string.choose_sound));
            pref_select_sound.setSummary(sound);
            pref_sound.addPreference(pref_select_sound);
            // A click opens the ringtone picker, and its result arrives in onActivityResult.
            Preference preference_sound_file = findPreference("select_sound");
            preference_sound_file.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SelectSound();
                    return true;
                }
            });
            // The voice checkbox is built in both version branches, so it appears on every Android
            // version and never depends on like_sound.
            CheckBoxPreference chxVoice = new CheckBoxPreference(this);
            chxVoice.setKey("voice");
            chxVoice.setTitle(R.string.voice);
            chxVoice.setDefaultValue(true);
            pref_sound.addPreference(chxVoice);
            // The dependencies are set after like_sound has been added, so its key can be resolved
            // in the hierarchy.
            pref_select_sound.setDependency("like_sound");
            chxSound.setDependency("like_sound");
            chxVibro.setDependency("like_sound");


        } else {
            android.preference.PreferenceScreen pref_set_sound_go = getPreferenceManager().createPreferenceScreen(this);
            pref_set_sound_go.setKey("set_sound_o");
            pref_set_sound_go.setTitle(getResources().getText(R.string.s_settings));
            pref_sound.addPreference(pref_set_sound_go);
            Preference preference_sound_set_o = findPreference("set_sound_o");
            preference_sound_set_o.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                  // Opens the system notification settings for this app; goToNotificationSettings
                  // picks the intent for each version.
                  goToNotificationSettings();
                    return true;
                }
            });

            CheckBoxPreference chxVoice = new CheckBoxPreference(this);
            chxVoice.setKey("voice");
            chxVoice.setTitle(R.string.voice);
            chxVoice.setDefaultValue(true);
            pref_sound.addPreference(chxVoice);

        }
        PreferenceScreen pref_view = getPreferenceManager().createPreferenceScreen(this);
        pref_view.setKey("view");
        pref_view.setTitle(R.string.interface_);
        pref_view.setSummary(R.string.interface_title);
        preferenceScreen.addPreference(pref_view);

        PreferenceCategory category_interface = new PreferenceCategory(this);
        category_interface.setKey("set_lang");
        category_interface.setTitle(getResources().getText(R.string.interface_title));
        pref_view.addPreference(category_interface);

        ListPreference pref_page = new ListPreference(this);
        pref_page.setKey("page");
        pref_page.setTitle(R.string.PageDialogTitle);
        pref_page.setEntries(getResources().getTextArray(R.array.entries_page));
        pref_page.setEntryValues(getResources().getTextArray(R.array.entryvalues_page));
        pref_page.setDialogTitle(getResources().getText(R.string.PageDialogTitle));
        pref_view.addPreference(pref_page);
        pref_page = (ListPreference) findPreference("page");
        // getEntry is the label for the stored value. It is null when nothing is stored or the
        // value is not among entryvalues_page, and the default label is shown then.
        if (pref_page.getEntry() == null)
            pref_page.setSummary(getResources().getText(R.string.default_page));
        else
            pref_page.setSummary(pref_page.getEntry());
        ListPreference pref_lang = new ListPreference(this);
        pref_lang.setKey("lang");
        pref_lang.setTitle(getResources().getText(R.string.LangDialogTitle));
        pref_lang.setEntries(getResources().getTextArray(R.array.entries_lang));
        pref_lang.setEntryValues(getResources().getTextArray(R.array.entryvalues_lang));
        pref_lang.setDialogTitle(getResources().getText(R.string.LangDialogTitle));
        pref_view.addPreference(pref_lang);
        pref_lang = (ListPreference) findPreference("lang");
        // Same rule as the page list, with the generic default label.
        if (pref_lang.getEntry() == null)
            pref_lang.setSummary(getResources().getText(R.string.str_default));
        else
            pref_lang.setSummary(pref_lang.getEntry());
        // Changing the language relaunches the app's launcher activity with
        // FLAG_ACTIVITY_CLEAR_TOP. Returning true lets the list store the new value.
        pref_lang.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Intent intent = getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            }
        });
        ListPreference pref_theme = new ListPreference(this);
        pref_theme.setKey("theme");
        pref_theme.setTitle(getResources().getText(R.string.ThemeDialogTitle));
        pref_theme.setEntries(getResources().getTextArray(R.array.entries_theme));
        pref_theme.setEntryValues(getResources().getTextArray(R.array.entryvalues_theme));
        pref_theme.setDialogTitle(getResources().getText(R.string.ThemeDialogTitle));
        pref_view.addPreference(pref_theme);
        pref_theme = (ListPreference) findPreference("theme");
        if (pref_theme.getEntry() == null)
            pref_theme.setSummary(getResources().getText(R.string.str_default));
        else
            pref_theme.setSummary(pref_theme.getEntry());
        // Same relaunch as for the language list.
        pref_theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Intent intent = getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            }
        });
        PreferenceScreen pref_version = getPreferenceManager().createPreferenceScreen(this);
        pref_version.setKey("app_ver");
        pref_version.setTitle(R.string.version_title);
        pref_version.setSummary("3.47");
        preferenceScreen.addPreference(pref_version);
        Preference button = findPreference("app_ver");
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                long clickTime = System.currentTimeMillis();
                // A tap within 1000 ms of the previous one counts, and a slower tap resets the
                // count to 0. Taps at 0, 400, 800, 1200 and 1600 ms give counts 0, 1, 2, 3 and 4.
                // The fifth tap shows the login and sends a message through the DB helper. Further
                // quick taps push the count past 4 and do nothing more.
                if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
                    numClick++;
                    if (numClick == 4) {
                        Toast.makeText(getBaseContext(), db.user("login"), Toast.LENGTH_SHORT).show();
                        db.send_message("User:" + db.user("login") + " Version clicked","1");
                    }
                } else {
                    numClick = 0;
                }
                lastClickTime = clickTime;
                return true;
            }
        });
        // Without an account, a click on the empty account screen starts account creation; with
        // one, the click only opens the sub-screen.
        if (!isAccount) {
            Preference preference = findPreference("pref_account");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    add_new_account();
                    return true;
                }
            });
        }
    }

    /**
     * Picks the settings intent by Android version. Above 8.0 it opens the app notification page
     * in a new task, and on 8.0 the same page without that flag. From 5.0 to 7.1 it uses the same
     * action spelled as a literal, with package and uid extras, because the Settings constant only
     * exists from 8.0. On 4.4 it opens the app details page. Any other version returns without
     * opening anything, and any exception from startActivity is ignored.
     */
    public void goToNotificationSettings() {
        String packageName = getPackageName();

        try {
            Intent intent = new Intent();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", packageName);
                intent.putExtra("app_uid", getApplicationInfo().uid);
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + packageName));
            } else {
                return;
            }

            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Starts a GetUser task with the "get_user" command; the name arrives later in DemoUser.
     */
    private void GetDemoUser() {
        getUserTask = new GetUser();
        getUserTask.execute("get_user");
    }

    /**
     * Only one account of the app's type is allowed: if one exists a toast says so, otherwise
     * creation starts with the "Full access" token type.
     */
    public void add_new_account() {
        int accounts;
        accounts = mAccountManager.getAccountsByType("ru.daldatia").length;

        if (accounts > 0) {
            showMessage(getResources().getString(R.string.account_already_set));
        } else {
            addNewAccount("ru.daldatia", "Full access");
        }
    }

    /**
     * Passing this activity lets AccountManager start the authenticator's own sign-up screen. With
     * a null handler the callback runs on the main thread. getResult throws when the user cancels
     * or the authenticator fails, and the exception message is then shown. On success the app's
     * launcher activity is started again with FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void addNewAccount(String accountType, String authTokenType) {
        mAccountManager.addAccount(accountType, authTokenType, null, null,
                this, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        Bundle bnd = null;
                        try {
                            bnd = future.getResult();
                            showMessage(getResources().getString(R.string.account_connected));
                            Intent intent = getBaseContext().getPackageManager()
                                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            LOG.d("authdemo", "AddNewAccount Bundle is " + bnd);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showMessage(e.getMessage());
                        }
                    }
                }, null);
    }

    /**
     * Starts or cancels the alarms to match IntelectNotify, with a toast either way; an unset
     * value counts as on.
     */
    public void start_stop_service_intelect_notify() {
        CheckboxPreference = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("IntelectNotify", true);
        if (CheckboxPreference)
            startRepeatingTimer(true);
        else
            cancelRepeatingTimer(true);
    }

    /**
     * Same as the method above, but driven by the isNotify key.
     */
    public void start_stop_service() {
        CheckboxPreference = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("isNotify", true);
        if (CheckboxPreference)
            startRepeatingTimer(true);
        else
            cancelRepeatingTimer(true);
    }
    /**
     * Opens SubscribeActivity with the chosen tariff and, without waiting for it, sends the same
     * tariff to the server through PostSubTask.
     */
    public void start_stop_subscribe(String tarif) {
        Intent intent = new Intent(this, SubscribeActivity.class);
        intent.putExtra("tarif",tarif);
        startActivity(intent);
        PostSub(tarif);
        LOG.d("subscribe: ",tarif );
    }
    private void PostSub(String string) {
        postSubTask = new PostSubTask();
        postSubTask.execute(string);

    }
    /**
     * Reschedules the receiver's alarms through setOnetimeTimer, setStart and setStartPic with the
     * application context, which outlives this activity. isshow only controls the confirmation
     * toast: toggling notifications passes true, and schedule edits pass false.
     */
    public void startRepeatingTimer(boolean isshow) {
        Context context = getApplicationContext();
        if (alarm != null) {
            alarm.setOnetimeTimer(context);
            alarm.setStart(context);
            alarm.setStartPic(context);
            LOG.d("alarm", "Start alarm ");
            if (isshow) {
                Toast.makeText(getBaseContext(),  getResources().getString(R.string.service_notif_started), Toast.LENGTH_LONG).show();

            }
        } else {
            Toast.makeText(context, "Alarm is null", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancels through the receiver's CancelAlarm. As with starting, a null alarm only produces a
     * short toast.
     */
    public void cancelRepeatingTimer(boolean isshow) {
        Context context = getApplicationContext();
        if (alarm != null) {
            alarm.CancelAlarm(context);
            LOG.d("alarm", "Cancel alarm ");
            if (isshow) {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.service_notif_stopped), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, "Alarm is null", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Can be called from the AccountManager callback or any other thread, because the toast is
     * posted with runOnUiThread. Null or empty messages, such as an exception with no message, are
     * dropped.
     */
    private void showMessage(final String msg) {
        if (TextUtils.isEmpty(msg))
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * On tablets, orientation is locked to whichever of portrait or landscape the activity starts
     * in, so rotating does not change it. Phones are always locked to portrait.
     */
    private void set_orientation() {
        if (db.isTablet(this)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Builds a new dialog on each click, so it always opens at the time currently stored.
     */
    private void create_date_start() {
        final Dialog dateDialog = createdDialog_start();
        dateDialog.show();
    }

    private void create_date_finish() {
        final Dialog dateDialog = createdDialog_finish();
        dateDialog.show();
    }

    /**
     * Formats the picked time as zero-padded 24-hour HH:mm, so hour 7 and minute 5 give "07:05",
     * and saves it under start. That write triggers onSharedPreferenceChanged, which updates the
     * summary and reschedules the alarms.
     */
    TimePickerDialog.OnTimeSetListener myCallBack_start = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int HourOfDay, int Minute) {
            String strHour = ("" + HourOfDay);
            String strMinute = ("" + Minute);
            if (HourOfDay < 10) strHour = "0" + HourOfDay;
            if (Minute < 10) strMinute = "0" + Minute;
            String strTime = strHour + ":" + strMinute;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("start", strTime).apply();
        }
    };
    /**
     * Same formatting, saved under finish.
     */
    TimePickerDialog.OnTimeSetListener myCallBack_finish = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int HourOfDay, int Minute) {
            String strHour = ("" + HourOfDay);
            String strMinute = ("" + Minute);
            if (HourOfDay < 10) strHour = "0" + HourOfDay;
            if (Minute < 10) strMinute = "0" + Minute;
            String strTime = strHour + ":" + strMinute;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("finish", strTime).apply();
        }
    };

    /**
     * Same formatting, saved under start_pic; the matching dialog is createdDialog_start_pic.
     */
    TimePickerDialog.OnTimeSetListener myCallBack_start_pic = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int HourOfDay, int Minute) {
            String strHour = ("" + HourOfDay);
            String strMinute = ("" + Minute);
            if (HourOfDay < 10) strHour = "0" + HourOfDay;
            if (Minute < 10) strMinute = "0" + Minute;
            String strTime = strHour + ":" + strMinute;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("start_pic", strTime).apply();
        }
    };
    /**
     * Same formatting, saved under finish_pic; the matching dialog is createdDialog_finish_pic.
     */
    TimePickerDialog.OnTimeSetListener myCallBack_finish_pic = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int HourOfDay, int Minute) {
            String strHour = ("" + HourOfDay);
            String strMinute = ("" + Minute);
            if (HourOfDay < 10) strHour = "0" + HourOfDay;
            if (Minute < 10) strMinute = "0" + Minute;
            String strTime = strHour + ":" + strMinute;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("finish_pic", strTime).apply();
        }
    };

    /**
     * Opens a 24-hour TimePickerDialog at the stored start time, or at 00:01 when none is stored.
     * The stored text must be digits on each side of a colon; anything else makes getHour or
     * getMinute throw.
     */
    protected Dialog createdDialog_start() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String strTime = prefs.getString("start", "00:01");
        int hour = getHour(strTime);
        int minute = getMinute(strTime);
        return new TimePickerDialog(this, myCallBack_start, hour, minute, true);
    }

    /**
     * Same for finish, defaulting to 23:59.
     */
    protected Dialog createdDialog_finish() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String strTime = prefs.getString("finish", "23:59");
        int hour = getHour(strTime);
        int minute = getMinute(strTime);
        return new TimePickerDialog(this, myCallBack_finish, hour, minute, true);
    }

    /**
     * Same for start_pic, defaulting to 10:00.
     */
    protected Dialog createdDialog_start_pic() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String strTime = prefs.getString("start_pic", "10:00");
        int hour = getHour(strTime);
        int minute = getMinute(strTime);
        return new TimePickerDialog(this, myCallBack_start_pic, hour, minute, true);
    }

    /**
     * Same for finish_pic, defaulting to 19:00.
     */
    protected Dialog createdDialog_finish_pic() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String strTime = prefs.getString("finish_pic", "19:00");
        int hour = getHour(strTime);
        int minute = getMinute(strTime);
        return new TimePickerDialog(this, myCallBack_finish_pic, hour, minute, true);
    }

    /**
     * Returns the number before the first colon, so "07:05" gives 7. Non-digits there throw
     * NumberFormatException.
     */
    public static int getHour(String time) {
        String[] pieces = time.split(":");
        return (Integer.parseInt(pieces[0]));
    }

    /**
     * Returns the number after the first colon, so "07:05" gives 5. Without a colon, pieces has
     * only one element and the index throws ArrayIndexOutOfBoundsException.
     */
    public static int getMinute(String time) {
        String[] pieces = time.split(":");
        return Integer.parseInt(pieces[1]);
    }

    /**
     * which is the zero-based row of a multi-choice dialog. chk_week receives it plus one, so the
     * first row writes week_day_1.
     */
    DialogInterface.OnMultiChoiceClickListener myItemsMultiClickListener = new DialogInterface.OnMultiChoiceClickListener() {
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            LOG.d("myLogs", "which = " + which + ", isChecked = " + isChecked);
            chk_week(which + 1, isChecked);
        }
    };

    /**
     * Stores one boolean per weekday row under week_day_N, with N starting at 1. Each tap is saved
     * at once.
     */
    private void chk_week(int item, boolean checked) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("week_day_" + item, checked).apply();
    }

    /**
     * Opens the system ringtone picker limited to notification sounds, with no current selection
     * marked. Request code 3 is what onActivityResult checks.
     */
    public void SelectSound() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "CHOOSE NOTIFICATION SOUND");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        startActivityForResult(intent, 3);
    }

    /**
     * Offers two ways to remove ads: the negative button opens ActivityPayV4 for the subscription,
     * and the positive one opens a web page in a browser. Both close the dialog, and the dialog
     * can also be cancelled with back.
     */
    private void disable_ads_dialog() {
        android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(this);
        // заголовок
        adb.setTitle("Отключить рекламу");
        // сообщение
        adb.setMessage("Оплатите Google подписку приложения, либо ознакомтесь с альтернативными способами отключения рекламмы.");
        adb.setCancelable(true);
        adb.setNegativeButton("Оплатить Goole подписку", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent i = new Intent(getBaseContext(), ActivityPayV4.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                dialog.dismiss();
            }
        });
        adb.setPositiveButton("Ознакомиться на сайтe", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://trading-helper.example/ru/description3.php#buy_app"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        adb.show();
    }
    /**
     * Loads the demo user name from the DB helper on a background thread. The result goes into the
     * DemoUser field rather than the return value, which is always null. onPostExecute then runs
     * on the main thread and shows the not-connected toast when the name is empty. Exceptions in
     * the worker are only printed.
     */
    public class GetUser extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LOG.d(LOG_TAG, "freshed db 2");
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Only the "get_user" command does anything; any other argument leaves DemoUser as
                // it was.
                if (params[0].equals("get_user")) {
                    DemoUser = db.get_user();
                    LOG.d(LOG_TAG, "user: " + DemoUser);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (DemoUser.equals("")) {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.server_NotConnect), Toast.LENGTH_SHORT).show();
            } else {
                LOG.d(LOG_TAG, "getting demo user3:" + DemoUser);
            }

        }
    }
    /**
     * Sends the tariff passed to execute to the server through subscribe_optimum_new off the main
     * thread and stores the result in loginOK. onPostExecute shows the not-connected toast when
     * the result is false; a true result is only logged.
     */
    public class PostSubTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LOG.d(LOG_TAG, "subscribe: = >");

        }

        @Override
        protected String doInBackground(String... params) {
            try {

                loginOK = db.subscribe_optimum_new(params[0]);

            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (!loginOK) {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.server_NotConnect), Toast.LENGTH_SHORT).show();
            } else {
                LOG.d(LOG_TAG, "getting demo user3:" + DemoUser);
            }

        }
    }

}
