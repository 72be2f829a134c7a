/*
 * Robolectric tests of the chart screen fed by TestServer's bars. open starts the server and
 * launches the chart for EURUSD with its extras. It then waits until the price series exists,
 * since the bars arrive in the background. One test checks the loaded bars and adds an SMA through
 * the result of IndicatorActivity. The other checks price validation on the level form from the
 * chart, and the rating prompt on a user's eleventh level.
 */
package ru.daldatia.assistant;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import com.welrorel.stockchart.Series;
import com.welrorel.stockchart.points.StockPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ru.daldatia.assistant.Chart.IndicatorActivity;
import ru.daldatia.assistant.pl.NewPLfromChart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The chart screen against the replacement server's bars. */
@RunWith(RobolectricTestRunner.class)
public class ChartActivityTest {

    // The chart of EURUSD, with its bars loaded.
    static ChartActivity open() throws Exception {
        TestServer.start();
        // The intent carries symbol, id, period and price extras for the chart screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChartActivity.class)
                .putExtra("symbol", "EURUSD").putExtra("id", "1").putExtra("period", 0).putExtra("price", "1234");
        ChartActivity activity = Robolectric.buildActivity(ChartActivity.class, intent).setup().get();
        // Polls for up to 200 idle rounds until the bars have been turned into the price series.
        AppStart.until(() -> activity.chart.findSeriesByName("price") != null);
        return activity;
    }

    @Test
    public void showsBarsAndAddsSma() throws Exception {
        ChartActivity activity = open();
        Series price = activity.chart.findSeriesByName("price");
        assertEquals(60, price.getPointCount());
        // Index 59 is the last of the 60 bars.
        assertEquals(1.0852, ((StockPoint) price.getPointAt(59)).getClose(), 1e-9);

        shadowOf(activity).clickMenuItem(R.id.action_indicators);
        Intent started = shadowOf(activity).getNextStartedActivity();
        IndicatorActivity indicators = Robolectric.buildActivity(IndicatorActivity.class, started).setup().get();
        // The SMA is found by its label's position in indicators_array, so the test does not
        // depend on the array's order.
        indicators.addIndicator(Arrays.asList(activity.getResources().getStringArray(R.array.indicators_array))
                .indexOf(activity.getString(R.string.indicator_sma)));
        // The indicator screen's result is handed back as if it had returned.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(indicators).getResultIntent());
        assertNotNull(activity.chart.findSeriesByName("indicator0.10"));
        // The SMA here has period 20: 60 bars give 60 - 20 + 1 = 41 values.
        assertEquals(60 - 20 + 1, activity.chart.findSeriesByName("indicator0.10").getPointCount());
    }

    @Test
    public void levelFromTheChartRefusesABadPriceAndAsksForOneRating() throws Exception {
        ChartActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_target);
        NewPLfromChart form = Robolectric.buildActivity(NewPLfromChart.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // a lone decimal point for the price: the form names the price field and stays
        ((EditText) form.findViewById(R.id.editPrice)).setText(".");
        shadowOf(form).clickMenuItem(R.id.action_accept);
        // The toast text is the price label, which names the rejected field.
        assertEquals(form.getString(R.string.label_price), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        // the eleventh level of a user whom the server asks to rate the app: one tap on the stars, one follow-up
        form.getSharedPreferences("system", 0).edit().putInt("NumNewPl", 10).putString("show_invite_rate", "1").commit();
        ((EditText) form.findViewById(R.id.editPrice)).setText("1.09");
        // NumNewPl 10 makes this the eleventh level, and show_invite_rate "1" turns the prompt on.
        shadowOf(form).clickMenuItem(R.id.action_accept);
        Dialog stars = ShadowDialog.getLatestDialog();
        ((RatingBar) stars.findViewById(R.id.ratingbar)).setRating(5);
        // Setting a rating closes the stars dialog without any further tap.
        assertFalse(stars.isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dismissing the follow-up with its negative button lets the form finish.
        AppStart.until(form::isFinishing);
    }
}
