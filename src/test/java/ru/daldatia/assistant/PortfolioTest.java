/*
 * Robolectric tests of the portfolio and diary lists against TestServer. open() starts the app,
 * runs the instrument load, waits for "seccode" rows and opens the portfolio strip. add() then
 * enters a trade through search and AddNewTrade, runs a trade refresh and waits for the row that
 * carries its unique comment. Rows are found by the text of tvComment, while server() posts the
 * demo login to the server's PHP pages and reads back what the server stored, independently of the
 * app's lists. deleteAndLeave holds the lock on TestServer.server while the delete is confirmed
 * and the screen goes.
 */
package ru.daldatia.assistant;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.*;

import androidx.appcompat.app.*;
import androidx.fragment.app.ListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.net.*;

import ru.daldatia.assistant.fragments.*;
import ru.daldatia.assistant.pl.*;
import ru.daldatia.assistant.service.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.daldatia.assistant.AppStart.*;

@RunWith(RobolectricTestRunner.class)
public class PortfolioTest {

    @After
    public void stop() {
        AppStart.stop();
    }

    /**
     * Set by open(); portfolio is page 0 of the portfolio strip, and most checks read its list.
     */
    Activity main;
    FragmentPortfolio portfolio;

    // the app's start and its instrument load, then Portfolio from the drawer
    void open() throws Exception {
        main = AppStart.start();
        // Runs the instrument load that the start queued; the poll then waits until it has filled
        // "seccode".
        runStarted(ASTServiceGetSeccodeOne.class);
        DB db = new DB(main);
        db.open();
        until(() -> db.getAllData("seccode").getCount() > 0);
        // Drawer item 31 puts the portfolio strip into frame_container.
        drawer(main, 31);
        portfolio = (FragmentPortfolio) ((TabPortfolioStripFragment) ((AppCompatActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.frame_container)).adapter.getItem(0);
    }

    // a trade of 3 at 10 under the quote, through search; the list shows it after the refresh
    String add(String code, boolean sell) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_search_portfolio);
        SearchableActivity s = next(SearchableActivity.class);
        ((EditText) s.findViewById(R.id.queryEditText)).setText(code);
        ListView r = s.findViewById(R.id.resultsListView);
        // The results adapter stays null until the search has run.
        until(() -> r.getAdapter() != null);
        // Picks the first result, which is expected to start AddNewTrade.
        r.performItemClick(null, 0, 0);
        AddNewTrade t = next(AddNewTrade.class);
        EditText price = t.findViewById(R.id.editPrice);
        // The price field arrives filled with a number and is lowered by 10, for example "160.5"
        // becomes "150.5"; with quantity 3 a buy then shows a profit of 30 and a sell shows -30.
        price.setText(new BigDecimal(price.getText().toString()).subtract(BigDecimal.TEN).toPlainString());
        ((EditText) t.findViewById(R.id.editQuantity)).setText("3");
        // The unique comment identifies both the list row and the server's record.
        String comment = "pt" + System.nanoTime();
        ((EditText) t.findViewById(R.id.editComment)).setText(comment);
        ((RadioButton) t.findViewById(R.id.radioSell)).setChecked(sell);
        accept(t);
        // The list is filled only by the trade refresh, and the poll waits until that row shows
        // up.
        refresh();
        until(() -> pos(portfolio, comment) >= 0);
        return comment;
    }

    void accept(Activity a) throws Exception {
        shadowOf(a).clickMenuItem(R.id.action_accept);
        // A refused form never finishes, so this poll does not end.
        until(a::isFinishing);
    }

    // the refresh that FragmentPortfolio.onResume starts on the way back
    void refresh() {
        // Starts the service with flags 0 and start id 1.
        Robolectric.buildService(ASTServiceGetTradeOne.class).create().startCommand(0, 1);
    }

    static int pos(ListFragment f, String comment) {
        // A null adapter gives -1.
        for (int i = 0; f.getListAdapter() != null && i < f.getListAdapter().getCount(); i++)
            if (text(f, i, R.id.tvComment).equals(comment)) return i;
        return -1;
    }

    static String text(ListFragment f, int i, int id) {
        // Each call builds a fresh row view for position i, with no convertView.
        return ((TextView) f.getListAdapter().getView(i, null, f.getListView()).findViewById(id)).getText().toString();
    }

    static void click(ListFragment f, String comment) {
        f.getListView().performItemClick(null, pos(f, comment), f.getListAdapter().getItemId(pos(f, comment)));
    }

    <T extends Activity> T next(Class<T> cls) {
        // Takes the first activity intent the application still has queued and checks its class
        // before building that activity.
        Intent i = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    String server(String php) throws Exception {
        // setDoOutput(true) turns the request into a POST; its body is the login stored under
        // "DemoUser", or an empty login when none is stored.
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.server.url() + "/android/" + php).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("login=" + main.getSharedPreferences("system", 0).getString("DemoUser", "")).getBytes());
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    @Test
    public void listShowsTradesWithProfitSellCountedTheOtherWay() throws Exception {
        open();
        String buy = add("GAZP", false), sell = add("GAZP", true);
        // String.format uses the default locale, so its decimal separator matches text formatted
        // by the app in the same locale.
        assertTrue(text(portfolio, pos(portfolio, buy), R.id.tvProfit).startsWith(String.format("%.1f(", 30.0)));
        assertTrue(text(portfolio, pos(portfolio, sell), R.id.tvProfit).startsWith(String.format("%.1f(", -30.0)));
    }

    @Test
    public void tradeRefreshStopsItselfWhenDone() throws Exception {
        open();
        Intent i; // the refresh the portfolio page started
        // Skips the started services until it reaches the trade refresh that the portfolio page
        // started.
        do i = shadowOf(main.getApplication()).getNextStartedService();
        while (!i.getComponent().getClassName().equals(ASTServiceGetTradeOne.class.getName()));
        ASTServiceGetTradeOne s = Robolectric.buildService(ASTServiceGetTradeOne.class, i).create().startCommand(0, 1).get();
        until(() -> {
            // Each poll moves the main looper on by one second so delayed work can run until the
            // service stops itself.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            return shadowOf(s).isStoppedBySelf();
        });
    }

    @Test
    public void editAndDeleteReachTheServer() throws Exception {
        open();
        String c = add("SBER", false), e = c + "e";
        click(portfolio, c);
        shadowOf(main).clickMenuItem(R.id.action_edit_prtfolio);
        EditTrade edit = next(EditTrade.class);
        ((EditText) edit.findViewById(R.id.editComment)).setText(e);
        accept(edit);
        String trades = server("get_trade.php");
        // Matching the comment plus a closing quote keeps c from matching as a prefix of e:
        // "pt5e\"" contains "pt5" but not "pt5\"".
        assertTrue(trades.contains(e + "\"") && !trades.contains(c + "\""));
        refresh();
        until(() -> pos(portfolio, e) >= 0);
        click(portfolio, e);
        shadowOf(main).clickMenuItem(R.id.action_portf_del);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without the quote, contains(c) also matches e, so this waits until the edited trade has
        // left both the server and the list.
        until(() -> !server("get_trade.php").contains(c) && pos(portfolio, e) < 0);
    }

    @Test
    public void levelFromATrade() throws Exception {
        open();
        String c = add("SBER", false);
        ListView lv = portfolio.getListView();
        // The child index is the adapter position minus the first visible position.
        lv.getChildAt(pos(portfolio, c) - lv.getFirstVisiblePosition()).performLongClick();
        // Item 1 of the long-click dialog starts the level form for that trade.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        NewPL_Trade_fromPortfolio level = next(NewPL_Trade_fromPortfolio.class);
        ((EditText) level.findViewById(R.id.editComment)).setText(c + "l");
        accept(level);
        assertTrue(server("get_pl.php").contains(c + "l"));
    }

    @Test
    public void diaryListsTheTradesAndEditsOne() throws Exception {
        open();
        String c = add("GAZP", false);
        // A bare host activity; commitNow adds the diary synchronously, so its list exists before
        // the poll.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragmentDiary diary = new FragmentDiary();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, diary).commitNow();
        until(() -> pos(diary, c) >= 0);
        click(diary, c);
        shadowOf(host).clickMenuItem(R.id.action_edit_prtfolio);
        EditPortfolio edit = next(EditPortfolio.class);
        // The edit form opens with the trade's comment filled in.
        assertEquals(c, ((EditText) edit.findViewById(R.id.editComment)).getText().toString());
        // a lone decimal point for the price: the form names the price field and stays
        ((EditText) edit.findViewById(R.id.editPrice)).setText(".");
        shadowOf(edit).clickMenuItem(R.id.action_accept);
        assertEquals(edit.getString(R.string.label_price), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    // Yes to the delete asked; the user leaves before the server answers.
    void deleteAndLeave(Activity a, Runnable leave) throws Exception {
        shadowOf(a).clickMenuItem(R.id.action_portf_del);
        synchronized (TestServer.server) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Lets the confirmed delete start before leave runs, while the lock is still held.
            idle();
            leave.run();
        }
    }

    @Test
    public void leavingWhileADeleteIsSent() throws Exception {
        open();
        String c = add("GAZP", false), d = add("SBER", false);
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        FragmentDiary diary = new FragmentDiary();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, diary).commitNow();
        until(() -> pos(diary, d) >= 0);
        click(diary, d);
        // The diary's host goes through pause, stop and destroy while the delete is pending.
        deleteAndLeave(host.get(), () -> host.pause().stop().destroy());
        until(() -> !server("get_trade.php").contains(d));
        // Lets any answer that arrives after the screen is gone be handled before the next case.
        idle();

        click(portfolio, c);
        // The same check for the portfolio, this time with the whole app stopped.
        deleteAndLeave(main, AppStart::stop);
        until(() -> !server("get_trade.php").contains(c));
        idle();
    }
}
