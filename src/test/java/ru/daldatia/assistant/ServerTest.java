/*
 * Runs the app's DB class against the local test server under Robolectric. Each test starts the
 * server, which does nothing after the first time, and opens a fresh DB on the application
 * context. It then checks one request path: the demo login, a posted price level and the signal it
 * produces, an error reply, or a table fetch and truncate. The last test checks CSV bar parsing.
 */
package ru.daldatia.assistant;

import android.content.SharedPreferences;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.daldatia.assistant.models.OhlcvList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app's own DB calls against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    DB db;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        db = new DB(RuntimeEnvironment.getApplication());
        db.open();
    }

    @Test
    public void demoUserStaysOnDemo() {
        assertTrue(db.get_user().contains("\"tarif\":\"Demo\""));
        assertTrue(db.user("login").startsWith("demo"));
        assertEquals("Demo", db.get_tarif());
    }

    @Test
    public void levelCrossedByQuoteGivesSignal() throws Exception {
        db.get_user();
        // Posts a level of 300 for lowercase "sber"; the stored row read below must carry SBER, so
        // the symbol comes back uppercased.
        assertTrue(db.post_new_pl("sber", "300", "", "test", "5", "android", "0", "0"));
        assertTrue(db.list_pl());
        Cursor c = db.getAllData("pl");
        assertTrue(c.moveToLast());
        assertEquals("SBER", c.getString(c.getColumnIndex("seccode")));
        // The quote goes from 290 to 305 and so crosses the level of 300 from below, which must
        // produce a signal.
        TestServer.start().quote("SBER", 290);
        TestServer.start().quote("SBER", 305);
        // The first call after the crossing reports "true" with the signal text in r[1]; the same
        // call with the new max id then reports "false".
        String[] r = db.list_signals_notify_optimum_arr("app,", db.getMaxID("signals"));
        assertEquals("true", r[0]);
        assertTrue(r[1].contains("SBER"));
        assertEquals("false", db.list_signals_notify_optimum_arr("app,", db.getMaxID("signals"))[0]);
    }

    @Test
    public void errorReplyFailsTheCall() {
        db.get_user();
        // "abc" is not a price, so the server's reply is an error and post_new_pl must give false.
        assertFalse(db.post_new_pl("SBER", "abc", "", "", "", "android", "0", "0"));
    }

    @Test
    public void aVersionUpdateKeepsThePushTokenAndTruncateEmptiesATable() {
        SharedPreferences system = RuntimeEnvironment.getApplication().getSharedPreferences("system", 0);
        system.edit().putString("FCM_token", "token-1").commit();
        db.get_user(); // the first login of this version
        // The token stored before the first login of this version must still be there after it.
        assertEquals("token-1", system.getString("FCM_token", ""));
        assertTrue(db.list_seccode_optimum_new());
        assertTrue(db.getAllData("seccode").getCount() > 0);
        db.truncate_table("seccode");
        assertEquals(0, db.getAllData("seccode").getCount());
    }

    @Test
    public void barsAreReadOldestFirst() throws Exception {
        // The CSV lists the later day first; parse must give them oldest first, so index 0 is the
        // second row (close 1.5) and index 1 the first (volume 10).
        OhlcvList bars = OhlcvList.parse("Date,Open,High,Low,Close,Volume\n"
                + "2026-01-02 00:00,2,3,1,2.5,10\n2026-01-01 00:00,1,2,0.5,1.5,20\n");
        assertEquals(2, bars.size());
        assertEquals(1.5, bars.get(0).close, 0);
        assertEquals(10, bars.get(1).volume, 0);
    }
}
