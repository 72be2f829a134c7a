/*
 * Robolectric tests of the account flow and of app-wide setup. The first test adds an account
 * through the authenticator and its sign-in form against TestServer. It then checks what settings
 * show, a tariff pick, and the values the next starts fetch again. The others check that crash
 * reporting is installed by the application class, and check the chooser list and PersonAdapter.
 * Each test starts TestServer first, and AppStart.stop closes the main screen afterwards.
 */
package ru.daldatia.assistant;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import ru.daldatia.assistant.Auth_Firebase.ChooserActivity;
import ru.daldatia.assistant.Auth_Firebase.CustomAuthActivity;
import ru.daldatia.assistant.Test.Person;
import ru.daldatia.assistant.Test.PersonAdapter;
import ru.daldatia.assistant.authentication.Authenticator;
import ru.daldatia.assistant.authentication.AuthenticatorActivity;
import ru.daldatia.assistant.authentication.AuthenticatorService;

import static org.junit.Assert.*;
import static ru.daldatia.assistant.SettingsTest.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @After
    public void stop() {
        // Destroys the main screen that AppStart opened, so its timers and views do not carry into
        // the next test.
        AppStart.stop();
    }

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    @Config(qualifiers = "ru")
    public void anAccountIsAddedAndItsLoginSentAndATariffPickKeepsDemo() throws Exception {
        Activity main = AppStart.start();
        Application app = main.getApplication();
        // open, tap and pick come from SettingsTest; position 4 leads to the settings screen.
        PrefActivity q = open(main, 4, PrefActivity.class);
        tap(q.getPreferenceScreen(), q.findPreference("pref_account")); // no account yet: AccountManager.addAccount
        // AccountManager's part: the authenticator it binds answers with the sign-in form
        Authenticator auth = new Authenticator(Robolectric.setupService(AuthenticatorService.class));
        // The intent the authenticator returns launches the form just as AccountManager would.
        AuthenticatorActivity form = Robolectric.buildActivity(AuthenticatorActivity.class,
                auth.addAccount(null, "ru.daldatia", "Full access", null, null).getParcelable(AccountManager.KEY_INTENT)).setup().get();
        View signIn = form.findViewById(R.id.btnSignIn);
        signIn.performClick();
        // An empty login only shows a toast; no account is created.
        assertEquals(form.getString(R.string.form_empty_login), ShadowToast.getTextOfLatestToast());
        AccountManager am = AccountManager.get(app);
        assertEquals(0, am.getAccountsByType("ru.daldatia").length);
        // nanoTime keeps the name unique on every run against the server.
        String name = "trader" + System.nanoTime();
        ((EditText) form.findViewById(R.id.editName)).setText(name);
        ((EditText) form.findViewById(R.id.editPassword)).setText("secret");
        signIn.performClick();
        AppStart.until(form::isFinishing);
        Account account = am.getAccountsByType("ru.daldatia")[0];
        // The cached token is invalidated, so the following getAuthToken call must still come up
        // with a non-empty token.
        am.invalidateAuthToken("ru.daldatia", am.peekAuthToken(account, "Full access"));
        assertFalse(auth.getAuthToken(null, account, "Full access", null).getString(AccountManager.KEY_AUTHTOKEN).isEmpty());

        PrefActivity p = open(AppStart.start(), 4, PrefActivity.class); // the restart its callback makes
        Preference shown = p.findPreference("account");
        assertEquals("Пользователь: " + name, shown.getTitle());
        assertTrue(shown.getSummary().toString().endsWith("Текущая подписка: Demo"));
        // Five taps on the version entry send a message whose toast the next line reads.
        for (int i = 0; i < 5; i++) tap(p.getPreferenceScreen(), p.findPreference("app_ver"));
        assertEquals(name, ShadowToast.getTextOfLatestToast()); // what send_message sends as the login
        pick(p, "pref_account", "tarif_subscribe", "Premium");
        assertEquals(SubscribeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // loginOK is set only after the server answers, so the test polls for it.
        AppStart.until(() -> p.loginOK != null);
        assertTrue(p.loginOK);
        SharedPreferences system = app.getSharedPreferences("system", 0);
        // Removing the stored tier and starting again proves the start fetches it afresh.
        system.edit().remove("tarif").commit();
        AppStart.start(); // the next start fetches the tier again
        AppStart.until(() -> system.contains("tarif"));
        assertEquals("Demo", system.getString("tarif", ""));
        system.edit().remove("balance").commit();
        Activity again = AppStart.start();
        AppStart.until(() -> system.contains("balance")); // get_balance_10 stored it just after the day count
        system.edit().remove("sub_days").commit(); // as before any day count was stored
        // With sub_days absent the summary reports 0 days.
        assertTrue(open(again, 4, PrefActivity.class).findPreference("account").getSummary().toString().contains("(дней): 0"));
    }

    @Test
    public void acraIsInitialisedByTheApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ACRA_App);
        // ACRA is installed as the default uncaught-exception handler and reports silently.
        assertTrue(ACRA.isInitialised());
        assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());
        assertEquals(ReportingInteractionMode.SILENT, ACRA.getConfig().mode());
        assertEquals("http://api.crashreports.example/crash_rep/report.php", ACRA.getConfig().formUri());
    }

    @Test
    public void chooserListsItsSamplesAndPersonAdapterPeopleUnderHeaders() {
        ChooserActivity chooser = Robolectric.buildActivity(ChooserActivity.class).setup().get();
        ListView list = chooser.findViewById(R.id.list_view);
        // Two sample rows; row 1 opens CustomAuthActivity.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("CustomAuthActivity", text(row, android.R.id.text1));
        assertEquals(chooser.getString(R.string.desc_custom_auth), text(row, android.R.id.text2));
        list.performItemClick(row, 1, 1);
        assertEquals(CustomAuthActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());

        // String entries become header rows, Person entries become person rows.
        PersonAdapter people = new PersonAdapter(chooser, new ArrayList<Object>(Arrays.asList("A", new Person("Ann", "Main St 1"))));
        // Header rows are not enabled, so they cannot be picked.
        assertFalse(people.isEnabled(0));
        assertEquals("A", text(people.getView(0, null, list), R.id.headerTitle));
        View person = people.getView(1, null, list);
        assertEquals("Ann", text(person, R.id.nameLabel));
        assertEquals("Main St 1", text(person, R.id.addressLabel));
    }
}
