/*
 * Robolectric tests that start the app through AppStart, wait until the local "seccode" table has
 * rows, then drive the drawer, option menus, lists and dialogs and check what the lists show. The
 * helpers read rows by building each adapter view, so a check sees what the adapter renders and
 * does not depend on what the ListView has laid out. New quotes are set on TestServer and reach
 * the lists only through the refresh. until runs any started ASTServiceGetSeccodeOne on each poll,
 * and refresh also keeps seccode_fly_update at zero until the pref "fragment" names the expected
 * strip. Each test opens its own app with start(), and stop() tears it down after every test.
 */
package ru.daldatia.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.StringJoiner;
import java.util.function.BooleanSupplier;

import ru.daldatia.assistant.fragments.FragmentFavorites;
import ru.daldatia.assistant.fragments.FragmentSeccode;
import ru.daldatia.assistant.globals.Constants_app;
import ru.daldatia.assistant.service.ASTServiceGetSeccodeOne;
import ru.daldatia.assistant.service.ASTServiceGetTradeOne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Markets, favourites, search and the quote and trade refresh, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MarketsTest {
    /**
     * Set by start(); every helper below needs start() to have run first.
     */
    Activity a;
    DB db;

    // Polls c, meanwhile running the quote refresh the app starts, as Android would.
    void until(BooleanSupplier c) throws Exception {
        AppStart.until(() -> {
            // Running started services inside the polled lambda gives each newly queued quote
            // refresh a chance to run before c is checked again.
            AppStart.runStarted(ASTServiceGetSeccodeOne.class);
            return c.getAsBoolean();
        });
    }

    // Once the quotes are old, the open strip asks for this refresh.
    void refresh(String fragment) throws Exception {
        until(() -> {
            // This is zeroed on every poll rather than once, so it is still zero whenever the
            // strip next checks it; the loop ends only when the pref "fragment" equals the given
            // name.
            Constants_app.seccode_fly_update = 0;
            return a.getSharedPreferences("system", 0).getString("fragment", "").equals(fragment);
        });
    }

    void start() throws Exception {
        a = AppStart.start();
        db = new DB(a);
        db.open();
        // The lists tested below stay empty until the instrument load has filled "seccode".
        until(() -> db.getAllData("seccode").getCount() > 0);
    }

    @After
    public void stop() {
        AppStart.stop();
    }

    Object shown() {
        // Returns whatever fragment sits in frame_container; callers cast it to the strip that
        // drawer() opened.
        return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    ListView favourites() {
        // The favourites list is page 0 of the favourites strip's adapter, so this cast holds only
        // while that strip is shown.
        return ((FragmentFavorites) ((TabFavoritesStripFragment) shown()).adapter.getItem(0)).getListView();
    }

    // The rows as the list shows them: "code price,...".
    static String rows(ListView list) {
        StringJoiner r = new StringJoiner(",");
        // A null adapter before the first load ends the loop at once, which gives "".
        for (int p = 0; list.getAdapter() != null && p < list.getAdapter().getCount(); p++) {
            View v = list.getAdapter().getView(p, null, list);
            r.add(((TextView) v.findViewById(R.id.tvSeccode_trans)).getText() + " " + ((TextView) v.findViewById(R.id.tvPrice)).getText());
        }
        return r.toString();
    }

    static String codes(ListView list) {
        // Drops each space and the price after it up to the next comma, for example "EURUSD
        // 1.1,GBPUSD 1.2468" becomes "EURUSD,GBPUSD".
        return rows(list).replaceAll(" [^,]*", "");
    }

    static void select(ListView list, String code) {
        // Since codes walks the adapter from position 0, the index in its output is the adapter
        // position.
        int p = Arrays.asList(codes(list).split(",")).indexOf(code);
        // The clicked row is the one that the later menu actions work on.
        list.performItemClick(null, p, list.getAdapter().getItemId(p));
    }

    Intent menu(int... ids) {
        // The ids are clicked in order; the first activity intent still queued is returned, or
        // null when none was started.
        for (int id : ids) shadowOf(a).clickMenuItem(id);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void marketsShowTheSectionAndItsNewQuotes() throws Exception {
        start();
        // Drawer item 3 puts the markets strip into frame_container; item 305, used below, puts
        // the favourites strip there.
        AppStart.drawer(a, 3);
        ListView list = ((FragmentSeccode) ((TabSeccodeStripFragment) shown()).frags[0]).getListView();
        until(() -> codes(list).equals("EURUSD,GBPUSD,USDRUB"));
        TestServer.start().quote("GBPUSD", 1.2468);
        refresh("seccode");
        until(() -> rows(list).contains("GBPUSD 1.2468"));

        select(list, "GBPUSD");
        // Both menu items act on the selected GBPUSD, and both intents carry its id "2".
        Intent chart = menu(R.id.action_chart), level = menu(R.id.action_new_seccode);
        assertEquals(".ChartActivity GBPUSD 2", chart.getComponent().getShortClassName() + " " + chart.getStringExtra("symbol") + " " + chart.getStringExtra("id"));
        assertEquals(".pl.NewPLfromSeccode 2", level.getComponent().getShortClassName() + " " + level.getStringExtra("id"));
        // a lone decimal point for the price: the form names the price field and stays
        Activity form = Robolectric.buildActivity(ru.daldatia.assistant.pl.NewPLfromSeccode.class, level).setup().get();
        ((EditText) form.findViewById(R.id.editPrice)).setText(".");
        shadowOf(form).clickMenuItem(R.id.action_accept);
        assertEquals(a.getString(R.string.label_price), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(!form.isFinishing());
        // Adds the selected GBPUSD to favourites, so the favourites list below shows only that
        // row.
        menu(R.id.action_favorite);

        TestServer.start().quote("GBPUSD", 1.2501);
        // The quote changes before the switch, so 1.2501 can come only from the refresh that the
        // favourites strip asks for.
        AppStart.drawer(a, 305);
        refresh("favorite");
        until(() -> rows(favourites()).equals("GBPUSD 1.2501"));
    }

    @Test
    public void favouritesMoveDeleteAndClear() throws Exception {
        start();
        // Ids 1 to 3 are written straight to the DB before the strip opens, which gives the order
        // EURUSD,GBPUSD,USDRUB.
        for (long id = 1; id <= 3; id++) db.add_fav_item(id);
        AppStart.drawer(a, 305);
        ListView list = favourites();
        until(() -> codes(list).equals("EURUSD,GBPUSD,USDRUB"));
        select(list, "GBPUSD");
        // The first up moves GBPUSD to the top; the second, made at the top, leaves the order as
        // it is.
        menu(R.id.action_fav_up, R.id.action_fav_up);
        until(() -> codes(list).equals("GBPUSD,EURUSD,USDRUB"));
        select(list, "USDRUB");
        // Down at the bottom changes nothing, then up turns GBPUSD,EURUSD,USDRUB into
        // GBPUSD,USDRUB,EURUSD.
        menu(R.id.action_fav_down, R.id.action_fav_up);
        until(() -> codes(list).equals("GBPUSD,USDRUB,EURUSD"));
        select(list, "GBPUSD");
        menu(R.id.action_fav_del);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> codes(list).equals("USDRUB,EURUSD"));
        select(list, "USDRUB");
        menu(R.id.action_fav_down);
        until(() -> codes(list).equals("EURUSD,USDRUB"));

        // Item 1 of the list's context menu empties the favourites, so codes gives "".
        a.openContextMenu(list);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        until(() -> codes(list).equals(""));
    }

    @Test
    public void searchListsMatchesAndAddsAFavourite() throws Exception {
        start();
        AppStart.drawer(a, 3);
        SearchableActivity s = Robolectric.buildActivity(SearchableActivity.class, menu(R.id.action_search)).setup().get();
        EditText q = s.findViewById(R.id.queryEditText);
        ListView list = s.findViewById(R.id.resultsListView);
        View empty = s.findViewById(R.id.emptyListLayout);
        q.setText("zzzq");
        until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(s.getString(R.string.nothing_found), ((TextView) s.findViewById(R.id.emptyTextView)).getText().toString());
        q.setText("rub");
        // "rub" matches two instruments, and USDRUB's full name comes first.
        until(() -> list.getChildCount() == 2);
        assertEquals("US Dollar / Russian Ruble", ((TextView) list.getChildAt(0).findViewById(R.id.nameTextView)).getText().toString());
        // Tapping the first result opens a dialog, and its item 1 adds USDRUB to favourites with
        // id "3".
        list.performItemClick(list.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("3", db.finde_id_str("favorites", "seccode_trans", "USDRUB"));
        // A one-letter query shows the empty layout again, which is checked at once without
        // polling.
        q.setText("r");
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    // Markets, favourites and portfolio go on asking for quotes after the screen pauses under a dialog and resumes.
    @Test
    public void quoteRefreshGoesOnAfterPauseAndResume() throws Exception {
        start();
        // 3 is markets, 305 favourites and 31 portfolio; the portfolio strip is expected to write
        // "favorite" to the pref.
        for (int id : new int[]{3, 305, 31}) {
            AppStart.drawer(a, id);
            AppStart.last.pause().resume();
            // The pref is cleared after the resume, so refresh can succeed only once the resumed
            // strip writes its name again.
            a.getSharedPreferences("system", 0).edit().putString("fragment", "").commit();
            refresh(id == 3 ? "seccode" : "favorite");
        }
    }

    @Test
    public void tradeRefreshFillsTheTrades() throws Exception {
        start();
        // nanoTime makes the note unique, so the poll cannot match a trade stored earlier.
        String note = "markets-test " + System.nanoTime();
        assertTrue(db.post_new_trade("GAZP", "160.5", "10", note, "", "BUY"));
        // Runs a single trade refresh directly; the poll then waits until that refresh has copied
        // the trade into the local "trade" table.
        Robolectric.buildService(ASTServiceGetTradeOne.class).create().startCommand(0, 1);
        until(() -> !db.finde_id_str("trade", "comment", note).isEmpty());
    }
}
