/*
 * Lets the user edit a list of chart indicators held in an IndicatorManager, either adding one
 * picked by name from a dialog or clearing them all. The starting list comes from the launching
 * intent's JSON extra, unless a non-empty copy was saved in the private "system" preferences,
 * which then takes priority. The manager backs the list adapter, and every change follows the same
 * steps: change the manager's list, notify the adapter, then call updateResult so that the
 * preferences and the activity result hold the new JSON.
 */
package ru.daldatia.assistant.Chart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.welrorel.stockchartpro.indicators.AbstractIndicator;
import com.welrorel.stockchartpro.indicators.AdxIndicator;
import com.welrorel.stockchartpro.indicators.AtrIndicator;
import com.welrorel.stockchartpro.indicators.BollingerBandsIndicator;
import com.welrorel.stockchartpro.indicators.EmaIndicator;
import com.welrorel.stockchartpro.indicators.EnvelopesIndicator;
import com.welrorel.stockchartpro.indicators.IndicatorManager;
import com.welrorel.stockchartpro.indicators.MacdIndicator;
import com.welrorel.stockchartpro.indicators.RsiIndicator;
import com.welrorel.stockchartpro.indicators.SmaIndicator;
import com.welrorel.stockchartpro.indicators.StochasticIndicator;

import org.json.JSONException;
import org.json.JSONObject;

import ru.daldatia.assistant.R;
import ru.daldatia.assistant.adapters.IndicatorAdapter;
import ru.daldatia.assistant.globals.Constants_app;
import ru.daldatia.assistant.utils.LOG;

/**
 * An Activity which exposes an indicator manager for editing.
 * <p/>
 * This Activity allows to edit an IndicatorManager by adding and removing indicators.
 */
public class IndicatorActivity extends AppCompatActivity {

    /**
     * Shared with the adapter, so edits to its indicator list appear after notifyDataSetChanged.
     */
    public final IndicatorManager fMgr = new IndicatorManager(null);
    final String LOG_TAG = "indicator_Chart";
    SharedPreferences sPref;
    private Resources fResources;
    private ListView fListView;
    private IndicatorAdapter fAdapter;

    /**
     * Returns a new indicator instance for the given constant, and each of the nine constants has
     * its own case.
     */
    public static AbstractIndicator createIndicatorByType(IndicatorType type) {

        switch (type) {

        case SMA: return new SmaIndicator();
        case EMA: return new EmaIndicator();
        case BB: return new BollingerBandsIndicator();
        case RSI: return new RsiIndicator();
        case MACD: return new MacdIndicator();
        case STOCH: return new StochasticIndicator();
        case ENV: return new EnvelopesIndicator();
        case ATR: return new AtrIndicator();
        case ADX: return new AdxIndicator();
        }

        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it.
        if (Constants_app.theme.equals("light")) {
            setTheme(R.style.AppThemeChart_Light); }
        else {
            setTheme(R.style.AppThemeChart); }

        sPref = getSharedPreferences("system", MODE_PRIVATE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.indicator_activity);

        // Built here because it resolves indicator names through this context's string resources.
        fResources = new Resources(IndicatorActivity.this);

        fListView = findViewById(R.id.indicatorsListView);
        fListView.setEmptyView(findViewById(R.id.noIndicatorsTextView));

        String indicators = getIntent().getExtras().getString("indicators");

        // A saved non-empty list replaces the intent extra, so edits from an earlier session come
        // back.
        if (!sPref.getString("indicators", "").isEmpty()) {
        indicators = sPref.getString("indicators", "");
        }

        LOG.d(LOG_TAG, " indicators " + indicators);

        // On malformed JSON the error is only printed, and loading carries on with the manager
        // unchanged.
        try {
            fMgr.fromJSONObject(new JSONObject(indicators));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        fAdapter = new IndicatorAdapter(IndicatorActivity.this, fMgr);
        fListView.setAdapter(fAdapter);

        // Sets a result straight away, so the caller gets the current list even if the user
        // changes nothing.
        updateResult();
    }

    /**
     * Serializes the manager once and writes the same string to the preference and to the "result"
     * extra. If serialization throws, neither is written, and RESULT_OK is set with an empty
     * intent.
     */
    public void updateResult() {
        Intent intent = new Intent();

        try {

            String data = fMgr.toJSONObject().toString();
            sPref.edit().putString("indicators", data).apply();
            intent.putExtra("result", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        setResult(RESULT_OK, intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.indicator_activity_menu, menu);
        return true;
    }

    public void showAddIndicatorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(IndicatorActivity.this);

        builder.setTitle(R.string.title_add_indicator);
        builder.setItems(R.array.indicators_array, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int id) {

                // The tapped position is an index into R.array.indicators_array, the same array
                // that addIndicator reads.
                addIndicator(id);
                dialogInterface.dismiss();
            }
        });

        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        case R.id.addIndicatorItem: showAddIndicatorDialog(); return true;
        case R.id.clearIndicatorItem: clearIndicators(); return true;
        }

        return super.onMenuItemSelected(item.getItemId(), item);
    }

    public void clearIndicators() {

        fMgr.getIndicators().clear();

        fAdapter.notifyDataSetChanged();
        updateResult();
    }

    /**
     * Turns a dialog position into an indicator: the position picks a display name from the array,
     * Resources maps that name to an enum constant, and createIndicatorByType builds the instance.
     * For example, position 0 takes the first array entry, whose text must match one of the names
     * Resources registered, or the lookup gives null.
     */
    public void addIndicator(int i) {
        android.content.res.Resources res = IndicatorActivity.this.getResources();
        String name = res.getStringArray(R.array.indicators_array)[i];

        IndicatorType type = fResources.getIndicatorTypeByName(name);
        fMgr.getIndicators().add(createIndicatorByType(type));

        fAdapter.notifyDataSetChanged();
        updateResult();
    }

    public enum IndicatorType {

        SMA,
        EMA,
        BB,
        RSI,
        STOCH,
        MACD,
        ENV,
        ATR,
        ADX
    }
}
