/*
 * Drives the settings, help, privacy and pay screens and the boot alarms through the app as
 * AppStart starts it. The test server runs before each test, and AppStart.stop runs after it. The
 * static helpers act as the user would: open taps a drawer item and builds the activity from the
 * intent that the tap started. tap clicks a preference row through its screen's root adapter, and
 * pick chooses a list value in the dialog that tap opens. url and alarms read back a WebView's
 * last loaded URL and the scheduled alarms from Robolectric shadows.
 */
package ru.daldatia.assistant;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.daldatia.assistant.service.ASTServiceBootAlarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void stop() {
        AppStart.stop();
    }

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    // a tap on the drawer item; returns the screen it starts
    static <T extends Activity> T open(Activity main, int item, Class<T> cls) throws Exception {
        // getNextStartedActivity returns the oldest start not yet read, so an activity started
        // earlier and left unread would be taken here and fail the class check.
        AppStart.drawer(main, item);
        Intent started = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume before it is returned.
        T a = Robolectric.buildActivity(cls, started).setup().get();
        AppStart.idle();
        return a;
    }

    static void tap(PreferenceScreen screen, Object pref) throws Exception {
        ListAdapter a = screen.getRootAdapter();
        // Matches each adapter item by identity and clicks every match, with the position as both
        // position and id; a preference not on this screen is never clicked.
        for (int i = 0; i < a.getCount(); i++) if (a.getItem(i) == pref) screen.onItemClick(null, null, i, i);
        AppStart.idle();
    }

    // taps the entry in its screen, then the value in its list dialog
    static void pick(PrefActivity p, String screen, String key, String value) throws Exception {
        ListPreference pref = (ListPreference) p.findPreference(key);
        tap((PreferenceScreen) p.findPreference(screen), pref);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // findIndexOfValue turns the stored value into its entry's position in the dialog list.
        shadowOf(d).clickOnItem(pref.findIndexOfValue(value));
        d.dismiss(); // what the list's posted dismiss does
        AppStart.idle();
    }

    static String url(Activity page) {
        return shadowOf((WebView) page.findViewById(R.id.WebView)).getLastLoadedUrl();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Application.ALARM_SERVICE));
    }

    @Test
    public void settingsTakeEffectAndHelpAndPrivacyLoadTheirPages() throws Exception {
        Activity main = AppStart.start();
        Application app = main.getApplication();
        assertEquals("https://docs.example/en/description.php", url(open(main, 5, help.class)));
        PrefActivity p = open(main, 4, PrefActivity.class);
        Object notify = p.findPreference("IntelectNotify");
        // The first tap on the smart-notification switch must show the stopped-service toast; the
        // second tap switches it back, and three alarms must then be scheduled.
        tap((PreferenceScreen) p.findPreference("set_sound"), notify);
        assertEquals(p.getString(R.string.service_notif_stopped), ShadowToast.getTextOfLatestToast());
        tap((PreferenceScreen) p.findPreference("set_sound"), notify);
        assertEquals(3, alarms().getScheduledAlarms().size());

        // Only language and theme restart the app, each by starting StartActivityPayV4, so two
        // starts are read below and the page choice adds none.
        pick(p, "view", "page", "markets");
        pick(p, "view", "lang", "ru");
        pick(p, "view", "theme", "light");
        for (int i = 0; i < 2; i++) // each of the last two restarts the app
            assertEquals(StartActivityPayV4.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The next start must open the markets page (TabSeccodeStripFragment) with the light
        // theme's AppThemeDrawer style, and the privacy page must load in Russian.
        FragmentActivity slide = (FragmentActivity) AppStart.start();
        assertTrue(slide.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof TabSeccodeStripFragment);
        assertEquals(R.style.AppThemeDrawer, (int) shadowOf(slide).callGetThemeResId());
        assertEquals("https://docs.example/ru/policy.php", url(open(slide, 9, policy.class)));
    }

    @Test
    public void payShowsDemoAndAPurchaseTryKeepsIt() throws Exception {
        // Item 8 opens the pay screen; the billing stub cancels every purchase flow, so the
        // subscription must stay Demo and the button stay enabled.
        ActivityPayV4 pay = open(AppStart.start(), 8, ActivityPayV4.class);
        Button buy = pay.findViewById(R.id.btnPremium);
        buy.performClick();
        AppStart.idle();
        assertEquals("Demo", pay.getSharedPreferences("system", 0).getString("google_sub", ""));
        assertTrue(((TextView) pay.findViewById(R.id.cur_sub)).getText().toString().endsWith("Demo"));
        assertTrue(buy.isEnabled());
    }

    @Test
    public void bootSetsTheAlarmsAndAFiringCancelsTheOneShot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The boot broadcast must start ASTServiceBootAlarm and leave three alarms, of which the
        // one repeating daily is kept for firing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppStart.idle();
        assertTrue(AppStart.runStarted(ASTServiceBootAlarm.class)); // among others the app starts
        assertEquals(3, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm daily = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms())
            if (a.getIntervalMs() == AlarmManager.INTERVAL_DAY) daily = a;
        // smart notifications on (the settings' default) and FastRefresh (the tablet's), so a firing arms the sync at any hour
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("FastRefresh", true).apply();
        // With FastRefresh on, firing the daily alarm must add one more alarm, four in all.
        alarms().fireAlarm(daily);
        AppStart.idle();
        assertEquals(4, alarms().getScheduledAlarms().size());
        // The daily alarm is looked up again before the second firing, as the first firing may
        // have set it anew.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms())
            if (a.getIntervalMs() == AlarmManager.INTERVAL_DAY) daily = a;
        prefs.edit().putBoolean("IntelectNotify", false).apply(); // then off: a firing cancels the one-shot and the sync
        alarms().fireAlarm(daily);
        AppStart.idle();
        // Four alarms less the one-shot and the sync leave two, and the loop checks that both
        // repeat daily.
        assertEquals(2, alarms().getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms())
            assertEquals(AlarmManager.INTERVAL_DAY, a.getIntervalMs());
    }
}
