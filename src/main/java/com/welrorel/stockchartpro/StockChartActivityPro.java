/*
 * Builds a full-screen StockChartViewPro and keeps it across recreation by saving the chart as a
 * JSON string in the instance state. On a fresh start, subclasses fill the chart in initChart.
 * After recreation, the chart is first loaded from the saved string and restoreChart is then
 * called.
 */
package com.welrorel.stockchartpro;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import org.json.JSONException;

/**
 * An activity hosting a StockChartViewPro with saved instance state support. Extend this class
 * and implement initChart() and restoreChart().
 */
public abstract class StockChartActivityPro extends Activity {

    /**
     * Bundle key for the saved chart string.
     */
    private static final String TAG = "StockChartProActivity";
    private StockChartViewPro fStockChartView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fStockChartView = new StockChartViewPro(this);

        if (savedInstanceState != null) {
            restoreChartFromState(savedInstanceState);
        } else {
            initChart();
        }

        setContentView(fStockChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public StockChartViewPro getStockChartViewPro() {
        return fStockChartView;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // On a JSON failure the stack trace is printed and no chart entry is written to the
            // bundle.
            outState.putString(TAG, fStockChartView.saveToString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void restoreChartFromState(Bundle savedInstanceState) {
        try {
            fStockChartView.loadFromString(savedInstanceState.getString(TAG));
            // Runs only after a successful load; if loading throws, restoreChart is skipped and
            // initChart is not called either.
            restoreChart();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected abstract void initChart();
    protected abstract void restoreChart();

}
