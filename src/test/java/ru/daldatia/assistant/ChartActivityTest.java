package ru.daldatia.assistant;

import android.app.Activity;
import android.content.Intent;

import com.welrorel.stockchart.Series;
import com.welrorel.stockchart.points.StockPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import ru.daldatia.assistant.Chart.IndicatorActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The chart screen against the replacement server's bars. */
@RunWith(RobolectricTestRunner.class)
public class ChartActivityTest {

    @Test
    public void showsBarsAndAddsSma() throws Exception {
        TestServer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChartActivity.class)
                .putExtra("symbol", "EURUSD").putExtra("id", "1").putExtra("period", 0).putExtra("price", "1234");
        ChartActivity activity = Robolectric.buildActivity(ChartActivity.class, intent).setup().get();
        AppStart.until(() -> activity.chart.findSeriesByName("price") != null);
        Series price = activity.chart.findSeriesByName("price");
        assertEquals(60, price.getPointCount());
        assertEquals(1.0852, ((StockPoint) price.getPointAt(59)).getClose(), 1e-9);

        shadowOf(activity).clickMenuItem(R.id.action_indicators);
        Intent started = shadowOf(activity).getNextStartedActivity();
        IndicatorActivity indicators = Robolectric.buildActivity(IndicatorActivity.class, started).setup().get();
        indicators.addIndicator(Arrays.asList(activity.getResources().getStringArray(R.array.indicators_array))
                .indexOf(activity.getString(R.string.indicator_sma)));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(indicators).getResultIntent());
        assertNotNull(activity.chart.findSeriesByName("indicator0.10"));
        assertEquals(60 - 20 + 1, activity.chart.findSeriesByName("indicator0.10").getPointCount());
    }
}
