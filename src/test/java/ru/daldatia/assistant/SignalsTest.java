/*
 * Tests the signals list and its archive, the notification, voice and repeat services for a new
 * signal, and push handling, all from the app's real start against the shared test server. Most
 * tests call cross, which posts LKOH levels just above a base quote and raises the quote by 0.05
 * so that every level is crossed. It then waits until the notification and a row for each level
 * are in place. The helpers find a row by the level at the end of its text and act on it by tap,
 * options menu or context menu. server reads the server's lists by reflection, so tests can check
 * or change what it holds.
 */
package ru.daldatia.assistant;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.daldatia.assistant.fragments.FragmentSignals;
import ru.daldatia.assistant.fragments.FragmentSignalsArchive;
import ru.daldatia.assistant.service.ASTServiceOneVoice;
import ru.daldatia.assistant.service.ASTServiceRepeatNotice;
import ru.daldatia.assistant.utils.MyFirebaseMessagingService;

import static org.junit.Assert.*;
import static ru.daldatia.assistant.AppStart.*;
import static org.robolectric.Shadows.shadowOf;

/** Signals and their archive, the new-signal notification and push, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SignalsTest {

    @After
    public void stop() {
        AppStart.stop();
    }

    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    /**
     * Set by cross, or directly by a test; a test that does neither leaves a and db null.
     */
    FragmentActivity a;
    DB db;

    @SuppressWarnings("unchecked")
    static List<Map<String, String>> server(String field) throws Exception {
        // Reads a private field of ReplacementServer by name; reflection hands back the server's
        // own list, so a change made to it or to its maps is what the server then holds.
        Field f = server.ReplacementServer.class.getDeclaredField(field);
        f.setAccessible(true);
        return (List<Map<String, String>>) f.get(TestServer.start());
    }

    // Whether the server holds this user's signal of the level (of any level when null), archived ("1") or not.
    boolean onServer(String level, String arch) throws Exception {
        // The user id comes from the app's "system" preferences, so only this device's signals
        // count.
        String uid = app.getSharedPreferences("system", 0).getString("userid", "");
        // The message must be LKOH, any text, a space and the level, for example "LKOH ...
        // 7003.51" for level 7003.51.
        return server("signals").stream().anyMatch(s -> s.get("u").equals(uid) && s.get("arch").equals(arch)
                && (level == null || s.get("message").matches("LKOH .* " + level)));
    }

    String nextService() {
        // Takes the next started service off the queue, or null once all have been read; the loops
        // that drain the queue rely on that null.
        Intent i = shadowOf(app).getNextStartedService();
        return i == null ? null : i.getComponent().getClassName();
    }

    <T extends Fragment> T page(Class<T> cls) {
        return page(cls, a.getSupportFragmentManager());
    }

    // The first of this class among the fragments of fm and, in turn, their own (a screen's pages).
    static <T extends Fragment> T page(Class<T> cls, FragmentManager fm) {
        // Depth first: each fragment is checked before its children, in the order fm lists them,
        // so the first match in that order is returned.
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
            T p = page(cls, f.getChildFragmentManager());
            if (p != null) return p;
        }
        return null;
    }

    static TextView text(ListFragment f, int i, int id) {
        // Builds a fresh row view from the adapter instead of reading a visible child, so rows off
        // screen are found too.
        return f.getListView().getAdapter().getView(i, null, f.getListView()).findViewById(id);
    }

    static int row(ListFragment f, String level) {
        for (int i = 0; i < f.getListView().getCount(); i++)
            if (text(f, i, R.id.tvText3).getText().toString().matches("LKOH .* " + level)) return i;
        // -1 when no row matches, which lets callers wait for a row to appear or to go.
        return -1;
    }

    static long id(ListFragment f, String level) {
        return f.getListView().getItemIdAtPosition(row(f, level));
    }

    // Starts the app and posts levels above base; with the signals already there fetched, moves the quote across
    // the levels and runs the check that the signals page started on opening.
    void cross(double base, String... levels) throws Exception {
        a = (FragmentActivity) AppStart.start();
        TestServer.start().quote("LKOH", base);
        db = new DB(app);
        db.open();
        // The levels lie just above base, so the base quote has not crossed them yet.
        for (String l : levels) assertTrue(db.post_new_pl("LKOH", l, "", "h8", "5", "android", "0", "0"));
        db.list_signals_notify_optimum_arr("app,", db.getMaxID("signals"));
        // base + 0.05 passes every level given; for example, base 7001.50 rises to 7001.55, across
        // 7001.52.
        TestServer.start().quote("LKOH", base + 0.05);
        assertTrue(runStarted(ASTServiceOneVoice.class));
        // Waits for the notification with id 100500 and then for a row per level on the signals
        // page.
        until(() -> shadowOf(nm).getNotification(100500) != null);
        for (String l : levels) until(() -> row(page(FragmentSignals.class), l) >= 0);
        TestServer.start().quote("LKOH", 7420.5); // the price of instruments.csv, for other tests
    }

    void tap(ListFragment f, String level) {
        // Clicks through the list view so that the fragment's item-click handling runs, with that
        // row's position and id.
        f.getListView().performItemClick(null, row(f, level), id(f, level));
    }

    // Taps the row, picks the menu item and answers Yes.
    void menu(ListFragment f, String level, int item) throws Exception {
        tap(f, level);
        shadowOf(a).clickMenuItem(item);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    boolean context(int item, long rowId) {
        // Sends a context-menu selection straight to the activity with rowId in its menu info and
        // returns whether it was handled. Going by what the tests assert, item 1 archives a row, 3
        // empties the signals page, 21 deletes an archived row and 22 empties the archive.
        return a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
            }
        });
    }

    @Test
    public void newSignalShowsUnreadAndTapMarksRead() throws Exception {
        cross(7001.50, "7001.52");
        FragmentSignals f = page(FragmentSignals.class);
        // A new row must be bold and show a time shaped dd/dd/dd dd:dd; tapping it must clear the
        // bold and the notification.
        assertEquals(Typeface.BOLD, text(f, row(f, "7001.52"), R.id.tvText3).getTypeface().getStyle());
        assertTrue(text(f, row(f, "7001.52"), R.id.tvText2).getText().toString().matches("\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
        tap(f, "7001.52");
        until(() -> text(f, row(f, "7001.52"), R.id.tvText3).getTypeface() == null);
        assertNull(shadowOf(nm).getNotification(100500));

        shadowOf(a).clickMenuItem(R.id.action_search);
        assertEquals(SearchableActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lightThemeRowWithAColorDropsTheRedOfARecycledRow() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("theme", "light").commit();
        cross(7005.50, "7005.51", "7005.52");
        // Marks the 7005.52 signal green in the map the server itself holds.
        server("signals").stream().filter(s -> s.get("message").endsWith(" 7005.52")).forEach(s -> s.put("color", "green"));
        db.delAllRec("signals"); // fetched again, now with the server's color
        db.list_signals_notify_optimum_arr("app,", 0);
        FragmentSignals f = page(FragmentSignals.class);
        int red = a.getColor(R.color.red);
        until(() -> row(f, "7005.52") >= 0 && text(f, row(f, "7005.52"), R.id.tvText3).getCurrentTextColor() != red);
        // Builds the red 7005.51 row, then passes its view back as convertView for the green row;
        // the reused view must take the green row's color and not keep the red.
        View v = f.getListView().getAdapter().getView(row(f, "7005.51"), null, f.getListView());
        assertEquals(red, ((TextView) v.findViewById(R.id.tvText3)).getCurrentTextColor());
        f.getListView().getAdapter().getView(row(f, "7005.52"), v, f.getListView());
        assertEquals(text(f, row(f, "7005.52"), R.id.tvText3).getCurrentTextColor(), ((TextView) v.findViewById(R.id.tvText3)).getCurrentTextColor());
    }

    @Test
    public void notificationCarriesTextAndVoiceAndRepeats() throws Exception {
        // With repeats on, cross must also leave ASTServiceRepeatNotice among the started
        // services.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isRepeatNotify", true).apply();
        cross(7002.50, "7002.52");
        Notification n = shadowOf(nm).getNotification(100500);
        String text = n.extras.getString(Notification.EXTRA_TEXT);
        assertTrue(text.matches("LKOH .* 7002.52"));
        assertEquals("my_channel_01", n.getChannelId());
        // The last of the pending intent's saved intents is the screen shown on tap, and it must
        // be StartActivityPayV4.
        Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(StartActivityPayV4.class.getName(), tap[tap.length - 1].getComponent().getClassName());

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine's part
        // The spoken text names the instrument differently from the notification but must end in
        // the same level.
        assertTrue(shadowOf(tts).getLastSpokenText().matches("ЛУКОЙЛ .* 7002.52"));

        assertEquals(ASTServiceRepeatNotice.class.getName(), nextService());
        // The notification text must also be saved as mess_1 in the "system" preferences.
        assertEquals(text, app.getSharedPreferences("system", 0).getString("mess_1", ""));

        // OneVoice starts the repeats twice; once they are stopped, none of their timer threads is left
        assertEquals(ASTServiceRepeatNotice.class.getName(), nextService());
        // The timer threads alive before the service runs; after two start commands and destroy,
        // no new one may remain.
        Set<Thread> before = timers();
        Robolectric.buildService(ASTServiceRepeatNotice.class).create().startCommand(0, 1).startCommand(0, 2).destroy();
        // Each new timer thread gets up to 2000 ms to end.
        for (Thread t : timers()) if (!before.contains(t)) t.join(2000);
        assertTrue(before.containsAll(timers()));
    }

    static Set<Thread> timers() {
        Set<Thread> t = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Keeps only threads named Timer-..., the default name of java.util.Timer threads.
        t.removeIf(x -> !x.getName().startsWith("Timer-"));
        return t;
    }

    @Test
    public void pushStartsCheckAndNewTokenIsPosted() throws Exception {
        // Clears every user's token so that the empty one posted on a first run can be seen.
        server("users").forEach(u -> u.remove("token"));
        AppStart.start();
        String login = app.getSharedPreferences("system", 0).getString("DemoUser", "");
        Map<String, String> user = server("users").stream().filter(u -> u.get("login").equals(login)).findFirst().get();
        until(() -> "".equals(user.get("token"))); // get_user posts an empty one on a first run
        while (nextService() != null) ;
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // A data message with signal=1 must start ASTServiceOneVoice.
        fcm.onMessageReceived(new RemoteMessage("fcm", Map.of("signal", "1"), null));
        assertEquals(ASTServiceOneVoice.class.getName(), nextService());
        fcm.onNewToken("token-h8");
        until(() -> "token-h8".equals(user.get("token")));
    }

    @Test
    public void archivedSignalsShowOnArchivePageAndDelete() throws Exception {
        cross(7003.50, "7003.51", "7003.52");
        FragmentSignals f = page(FragmentSignals.class);
        long id1 = id(f, "7003.51"), id2 = id(f, "7003.52");
        // Archives 7003.51 through the options menu and 7003.52 through context item 1; both must
        // then be archived on the server and in signal_arch.
        menu(f, "7003.51", R.id.action_arch);
        assertTrue(context(1, id2));
        until(() -> onServer("7003.51", "1") && onServer("7003.52", "1")
                && db.getRec("signal_arch", id1).getCount() + db.getRec("signal_arch", id2).getCount() == 2);
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        FragmentSignalsArchive arch = page(FragmentSignalsArchive.class);
        until(() -> row(arch, "7003.51") >= 0 && row(arch, "7003.52") >= 0);

        db.delAllRec("signal_arch"); // so the next start shows the server's archive
        a = (FragmentActivity) AppStart.start();
        until(() -> db.getRec("signal_arch", id1).getCount() == 1); // the archive page's fetch on opening
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        FragmentSignalsArchive next = page(FragmentSignalsArchive.class);
        until(() -> row(next, "7003.51") >= 0 && row(next, "7003.52") >= 0);
        // Item 21 deletes 7003.51 from the archive and from the server, leaving 7003.52; item 22
        // with id 0 then empties both.
        assertTrue(context(21, id1));
        until(() -> row(next, "7003.51") < 0 && !onServer("7003.51", "1") && onServer("7003.52", "1"));
        assertTrue(context(22, 0));
        until(() -> next.getListView().getCount() == 0 && !onServer(null, "1"));
    }

    @Test
    public void openArchivePageShowsItsFetchWhenItEnds() throws Exception {
        cross(7006.50, "7006.51");
        long id = id(page(FragmentSignals.class), "7006.51");
        assertTrue(context(1, id));
        until(() -> onServer("7006.51", "1") && db.getRec("signal_arch", id).getCount() == 1);
        db.delAllRec("signal_arch");
        synchronized (TestServer.server) { // a slow server: the archive page is open before its fetch ends
            a = (FragmentActivity) AppStart.start();
            ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
            idle();
        }
        FragmentSignalsArchive arch = page(FragmentSignalsArchive.class);
        // The row must still appear once the fetch ends, after the page has opened.
        until(() -> row(arch, "7006.51") >= 0);
    }

    @Test
    public void leavingWhileAnArchiveFailsOnTheServer() throws Exception {
        cross(7007.50, "7007.51");
        long id = id(page(FragmentSignals.class), "7007.51");
        server("signals").removeIf(s -> s.get("message").endsWith(" 7007.51")); // deleted meanwhile elsewhere
        synchronized (TestServer.server) { // the user leaves before the server answers
            assertTrue(context(1, id));
            AppStart.stop();
        }
        until(() -> db.getRec("signal_arch", id).getCount() == 1); // the copy after the refused post
        idle();
    }

    @Test
    public void deleteAndDeleteAllOnSignalsPage() throws Exception {
        cross(7004.50, "7004.51", "7004.52");
        FragmentSignals f = page(FragmentSignals.class);
        // Deletes 7004.51 through the options menu; context item 3 with id 0 then empties the page
        // and the server's unarchived signals.
        menu(f, "7004.51", R.id.action_del_signals);
        until(() -> row(f, "7004.51") < 0 && !onServer("7004.51", "0") && row(f, "7004.52") >= 0);
        assertTrue(context(3, 0));
        until(() -> f.getListView().getCount() == 0 && !onServer(null, "0"));
    }

    // The signals pages go with their screen: on another screen they no longer stop the repeats when the app comes
    // back to the front, and on return the page found is the one shown.
    @Test
    public void signalsPagesGoWithTheirScreen() throws Exception {
        a = (FragmentActivity) AppStart.start();
        // Drawer item 3 shows another screen, and no FragmentSignals may be left among the
        // activity's fragments.
        drawer(a, 3);
        assertNull(page(FragmentSignals.class));
        while (shadowOf(app).getNextStoppedService() != null) ;
        AppStart.last.pause().resume(); // back from a chart, say
        assertNull(shadowOf(app).getNextStoppedService());
        drawer(a, 1);
        // Back on item 1, the page found must be the one on screen.
        assertTrue(page(FragmentSignals.class).isVisible());
    }
}
