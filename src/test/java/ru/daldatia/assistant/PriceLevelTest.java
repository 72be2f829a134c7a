/*
 * Robolectric tests of target prices and level library entries, checking both the app's lists and
 * the rows stored by TestServer. open() writes the default pref "page" so that the app starts on
 * that page, marks "fragment" as "all", runs the instrument load and waits for USDRUB. Menu items
 * start the forms. form() builds the next started activity, and accept() fills its fields by
 * position (code, price, comment, term) before accepting. back() pauses and resumes the main
 * activity so its lists reload. server() reads the server's lists by reflection while holding the
 * server's lock.
 */
package ru.daldatia.assistant;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.daldatia.assistant.service.ASTServiceGetSeccodeOne;
import ru.daldatia.assistant.service.AST_Int_ServicePL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.daldatia.assistant.AppStart.*;

/** Target prices and the level library, from the app's start against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PriceLevelTest {

    @After
    public void stop() {
        AppStart.stop();
    }

    /**
     * Set by open(), or directly in newLevelFormsOpenBeforeTheInstrumentsLoad.
     */
    FragmentActivity a;

    // The server's rows of a list ("pl", "lib", "signals") holding this text.
    static List<Map<String, String>> server(String list, String text) {
        synchronized (TestServer.server) {
            // Rows are matched on Map.toString, so the text may match any key or value. The maps
            // returned are the server's own objects, so a held map shows later changes, which the
            // mute loop relies on when it polls "disable".
            return ReflectionHelpers.<List<Map<String, String>>>getField(TestServer.server, list).stream().filter(l -> l.toString().contains(text)).collect(Collectors.toList());
        }
    }

    // Starts the app on this first page (pref "page") with the quotes loaded; returns the page's strip.
    <T> T open(String page) throws Exception {
        // Must be written before the start, since the app picks its first page from it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putString("page", page).commit();
        a = (FragmentActivity) AppStart.start();
        a.getSharedPreferences("system", 0).edit().putString("fragment", "all").commit(); // as the splash left it
        runStarted(ASTServiceGetSeccodeOne.class);
        DB db = new DB(a);
        db.open();
        until(() -> !db.finde_id_str("seccode", "seccode_trans", "USDRUB").isEmpty());
        // An unchecked cast: the caller names the strip type it expects.
        return (T) a.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    // The main screen pauses under a form and resumes when it closes.
    void back() throws Exception {
        // Calls the activity's own pause and resume paths by reflection, without rebuilding it.
        ReflectionHelpers.callInstanceMethod(a, "performPause");
        ReflectionHelpers.callInstanceMethod(a, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, ""));
        idle();
    }

    static String texts(View v) {
        // Each TextView, EditText included, gives its text followed by "|".
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        String s = "";
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) s += texts(((ViewGroup) v).getChildAt(k));
        // Turns decimal commas into dots, so "1,5|" reads "1.5|" whatever the locale.
        return s.replace(',', '.');
    }

    // Position of the row showing this text, or -1.
    static int row(ListFragment f, String text) {
        for (int p = 0; f.getListAdapter() != null && p < f.getListAdapter().getCount(); p++)
            if (texts(view(f, p)).contains(text)) return p;
        return -1;
    }

    static View view(ListFragment f, int p) {
        return f.getListAdapter().getView(p, null, f.getListView());
    }

    // Taps the row showing this text (twice: a double click).
    void click(ListFragment f, String text, int times) throws Exception {
        until(() -> row(f, text) >= 0);
        int r = row(f, text);
        // Two clicks in a row count as the double click that opens a form.
        for (int k = 0; k < times; k++) f.getListView().performItemClick(null, r, f.getListAdapter().getItemId(r));
        idle();
    }

    // Picks a menu item; a delete is confirmed.
    void menu(int item) throws Exception {
        shadowOf(a).clickMenuItem(item);
        idle();
        // -1 is DialogInterface.BUTTON_POSITIVE.
        if (item == R.id.action_del || item == R.id.action_del_lib) ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
    }

    // Fills the form just started: code, price, comment and term (null leaves one as it is), and accepts it.
    Activity form(String... v) throws Exception {
        Intent i = shadowOf(a.getApplication()).getNextStartedActivity();
        // The class is taken from the intent's component; asSubclass throws if it is not an
        // Activity.
        Activity f = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
        idle();
        return accept(f, v);
    }

    void refused(Activity f) throws Exception {
        // Polls until the latest toast is server_NotConnect; the form must then still be open.
        until(() -> a.getString(R.string.server_NotConnect).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(f.isFinishing());
    }

    // A price that is no number: the form names the price field and stays.
    static Activity priceRefused(Activity f) {
        assertEquals(f.getString(R.string.label_price), ShadowToast.getTextOfLatestToast());
        assertFalse(f.isFinishing());
        return f;
    }

    static Activity accept(Activity f, String... v) {
        int[] ids = {R.id.editSeccode, R.id.editPrice, R.id.editComment, R.id.editTerm};
        // Only fields with a non-null value are set, so form(null, "151") changes just the price.
        for (int k = 0; k < v.length; k++) if (v[k] != null) ((EditText) f.findViewById(ids[k])).setText(v[k]);
        shadowOf(f).clickMenuItem(R.id.action_accept);
        return f;
    }

    @Test
    public void levelFromAMarketRowIsListedAndMutes() throws Exception {
        // The first list of the markets strip.
        ListFragment forex = (ListFragment) this.<TabSeccodeStripFragment>open("markets").frags[0];
        // A double click on USDRUB starts the new-level form.
        click(forex, "USDRUB", 2);
        // The row's third field is the current price, and the level is twice that: with now 90, lp
        // is "180.0" and the percent shown is (90 - 180) / 180 = -50.00%.
        String now = texts(view(forex, row(forex, "USDRUB"))).split("\\|")[2], lp = String.valueOf(2 * Double.parseDouble(now));
        // The code is kept as filled and the term is set to 3 days.
        form(null, lp, "h9 list", "3");
        until(() -> server("pl", "h9 list").size() == 1);
        Map<String, String> level = server("pl", "h9 list").get(0);

        // Drawer item 2 puts the price-level strip into frame_container.
        drawer(a, 2);
        ListFragment pl = (ListFragment) ((TabPriceLevelStripFragment) a.getSupportFragmentManager().findFragmentById(R.id.frame_container)).frags[0];
        until(() -> row(pl, "h9 list") >= 0);
        // code, level, percent to the current price, creation date, days left (3 by the server's clock, as the app counts), comment
        assertTrue(texts(view(pl, row(pl, "h9 list"))).matches("USDRUB\\|" + lp + "\\|\\(-50.00% => " + Double.parseDouble(now) + "\\)\\|\\[\\d\\d/\\d\\d] +< [34]\\D+\\|h9 list\\|"));
        assertEquals(a.getColor(R.color.red), ((TextView) view(pl, row(pl, "h9 list")).findViewById(R.id.tvText3)).getCurrentTextColor());

        for (String mute : new String[]{"1", "0"}) {
            // The bell toggles the mute, and AST_Int_ServicePL is run to send it.
            view(pl, row(pl, "h9 list")).findViewById(R.id.imageid).performClick();
            runStarted(AST_Int_ServicePL.class);
            until(() -> mute.equals(level.get("disable")));
            // A muted level shows the green "none" bell, an active one the white bell.
            int bell = mute.equals("1") ? R.mipmap.ic_notifications_none_green : R.mipmap.ic_notifications_white;
            until(() -> shadowOf(((ImageView) view(pl, row(pl, "h9 list")).findViewById(R.id.imageid)).getDrawable()).getCreatedFromResId() == bell);
            // The quote crosses the level: above it while muted, so no signal is expected, then
            // below it once unmuted, so exactly one signal ending in " " + lp is expected.
            TestServer.start().quote("USDRUB", Double.parseDouble(lp) + (mute.equals("1") ? 0.1 : -0.1));
            assertEquals(mute.equals("1") ? 0 : 1, server("signals", "USDRUB").stream().filter(s -> s.get("message").endsWith(" " + lp)).count());
        }
        // Puts the USDRUB quote back to the price read before the level was added.
        TestServer.start().quote("USDRUB", Double.parseDouble(now));
    }

    @Test
    public void targetPriceAddedEditedDuplicatedAndDeleted() throws Exception {
        ListFragment pl = (ListFragment) this.<TabPriceLevelStripFragment>open("prices").frags[0];
        menu(R.id.action_new);
        // An empty price: the form counts it as 0 for its own sums and sends it; the server refuses it, the form stays.
        Activity f = form("RY", "", "h9 edit", "10");
        refused(f);
        // "." is refused by the form itself, before anything is sent.
        priceRefused(accept(f, null, "."));
        accept(f, null, "150");
        until(() -> server("pl", "h9 edit").size() == 1);
        // The server's idx, compared later to check that an edit keeps the record and a duplicate
        // makes a new one.
        String id = server("pl", "h9 edit").get(0).get("idx");
        // Makes the main screen's list reload so the new level appears.
        back();
        click(pl, "h9 edit", 1);
        menu(R.id.action_edit);
        form(null, "151");
        until(() -> server("pl", "h9 edit").get(0).get("price").equals("151"));
        assertEquals(id, server("pl", "h9 edit").get(0).get("idx"));
        back();
        // The row reads "RY|151|" once the list has reloaded.
        until(() -> row(pl, "RY|151|") >= 0);
        menu(R.id.action_duple);
        // Duplicates the selected level with a new price and comment.
        form(null, "152", "h9 copy");
        until(() -> server("pl", "h9 copy").size() == 1);
        assertFalse(server("pl", "h9 copy").get(0).get("idx").equals(id));
        back();
        click(pl, "h9 copy", 1);
        menu(R.id.action_del);
        until(() -> server("pl", "h9 copy").isEmpty() && row(pl, "h9 copy") < 0);
        // Deleting the copy leaves the original in place.
        assertEquals(1, server("pl", "h9 edit").size());
    }

    @Test
    public void newLevelFormsOpenBeforeTheInstrumentsLoad() throws Exception {
        // the instrument list is still empty, and the new-level form kept a position from an earlier visit
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putString("page", "prices").commit();
        a = (FragmentActivity) AppStart.start();
        // A saved "new_seccode" position of 5 while the instrument list is still empty.
        a.getSharedPreferences("system", 0).edit().putString("new_seccode", "5").commit();
        menu(R.id.action_new);
        // form() with no values accepts the form as it opened.
        refused(form());
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        menu(R.id.action_new_lib);
        refused(form());
    }

    @Test
    public void recycledRowShowsTheCommentOfALevelNearItsTerm() throws Exception {
        ListFragment pl = (ListFragment) this.<TabPriceLevelStripFragment>open("prices").frags[0];
        DB db = new DB(a);
        db.open();
        // Two levels with terms of 10 and 3 days are written directly, then back() reloads the
        // list.
        assertTrue(db.post_new_pl("LKOH", "7100", "", "h9 far", "10", "android", "0", "0"));
        assertTrue(db.post_new_pl("LKOH", "7101", "", "h9 near", "3", "android", "0", "0"));
        back();
        until(() -> row(pl, "h9 far") >= 0 && row(pl, "h9 near") >= 0);
        View v = view(pl, row(pl, "h9 far"));
        // The row of the level with the far term hides tvText5.
        assertEquals(View.GONE, v.findViewById(R.id.tvText5).getVisibility());
        // Passing v as convertView means the near level's row must switch tvText5 back to visible
        // on the reused view.
        pl.getListAdapter().getView(row(pl, "h9 near"), v, pl.getListView()); // the row's view reused
        assertEquals(View.VISIBLE, v.findViewById(R.id.tvText5).getVisibility());
    }

    @Test
    public void libraryAddEditDuplicateDelete() throws Exception {
        // The library is the second list of the strip and page 1 of the pager.
        ListFragment lib = (ListFragment) this.<TabPriceLevelStripFragment>open("prices").frags[1];
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        menu(R.id.action_new_lib);
        // An empty code is refused, and the form stays open for the next attempts.
        Activity f = form("", "140", "h9 book"); // an empty code
        refused(f);
        priceRefused(accept(f, null, "."));
        accept(f, "RY", "140");
        until(() -> server("lib", "h9 book").size() == 1);
        back();
        click(lib, "h9 book", 1);
        menu(R.id.action_edit_lib);
        // The edit form first refuses "." and then accepts 141.
        accept(priceRefused(form(null, ".")), null, "141");
        until(() -> server("lib", "h9 book").size() == 1 && server("lib", "h9 book").get(0).get("price").equals("141"));
        back();
        // The library row has an empty third field between price and comment.
        until(() -> row(lib, "RY|141||h9 book") >= 0);
        click(lib, "h9 book", 1);
        menu(R.id.action_duple_lib);
        // The duplicate keeps the code and price and takes only a new comment.
        form(null, null, "h9 dup");
        until(() -> server("lib", "h9 dup").size() == 1);
        assertEquals(1, server("lib", "h9 book").size());
        back();
        click(lib, "h9 dup", 1);
        menu(R.id.action_del_lib);
        until(() -> server("lib", "h9 dup").isEmpty() && row(lib, "h9 dup") < 0);
    }
}
