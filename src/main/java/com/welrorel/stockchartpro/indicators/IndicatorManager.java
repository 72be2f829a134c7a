package com.welrorel.stockchartpro.indicators;

import com.welrorel.stockchart.Area;
import com.welrorel.stockchart.Series;
import com.welrorel.stockchart.StockChartView;
import com.welrorel.stockchart.points.AbstractPoint;
import com.welrorel.stockchart.points.Point1;
import com.welrorel.stockchart.utils.JSONSerializable;
import com.welrorel.stockchart.utils.Reflection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the chart's indicators and turns their outputs into series. Indicator k (its place in the
 * list) draws output id in the series PREFIX + k + "." + id, placed in the source series' area, or
 * for indicators with their own area in a new area PREFIX + k. The chart may be null when the
 * manager only edits the list.
 */
public class IndicatorManager extends JSONSerializable {

    public static final String PREFIX = "indicator";

    private final StockChartView fChart;
    private final ArrayList<AbstractIndicator> fIndicators = new ArrayList<AbstractIndicator>();

    public IndicatorManager(final StockChartView pChart) {
        fChart = pChart;
    }

    public List<AbstractIndicator> getIndicators() {
        return fIndicators;
    }

    public void clear() {
        fIndicators.clear();
        // Removes the existing indicator areas and series too, not just the list.
        removeSeries();
    }

    /**
     * Recalculates every indicator over the source series and replaces their series and areas.
     * Outputs are right-aligned: the last value of each sits on the source's last point.
     */
    public void recalc(final Series pSource) {
        // Old indicator areas and series are removed first, so none named by a former list
        // position remains.
        removeSeries();
        // This needs a chart; a manager built with null may only edit the list.
        final Area sourceArea = fChart.findAreaByName(pSource.getAreaName());
        // Indicators see the source only through this adapter, whose point i is the source's point
        // i.
        final Series.IPointAdapter adapter = new Series.IPointAdapter() {
            public int getPointCount() {
                return pSource.getPointCount();
            }

            public AbstractPoint getPointAt(int aIndex) {
                return pSource.getPointAt(aIndex);
            }
        };
        for (int k = 0; k < fIndicators.size(); k++) {
            final AbstractIndicator indicator = fIndicators.get(k);
            final IndicatorConfiguration conf = indicator.getConfiguration();
            final IndicatorData data = indicator.recalc(adapter);
            // Each own-area indicator gets a fresh area, named by its place in the list.
            final Area area = conf.isOwnArea() ? fChart.addArea(PREFIX + k) : sourceArea;
            for (int id : conf.getIds()) {
                final IndicatorData.Values values = data.get(id);
                // Ids that the indicator did not return are skipped.
                if (values == null) {
                    continue;
                }
                final Series s = new Series(PREFIX + k + "." + id, conf.createRenderer(id));
                for (Double v : values) {
                    s.getPoints().add(new Point1(v));
                }
                // Right-aligns the output so its last value sits on the source's last scale index.
                // Example: last index 99 with 86 values gives a first index of 14.
                s.setFirstScaleIndex(pSource.getLastScaleIndex() - values.size() + 1);
                area.addSeries(s);
            }
        }
    }

    // Removes the areas and series made by recalc (also those restored from a saved chart).
    private void removeSeries() {
        if (fChart == null) {
            return;
        }
        for (Iterator<Area> it = fChart.getAreas().iterator(); it.hasNext(); ) {
            final Area area = it.next();
            // An area whose name starts with PREFIX is dropped whole, with everything in it. Other
            // areas lose only their PREFIX series.
            if (area.getName().startsWith(PREFIX)) {
                it.remove();
                continue;
            }
            for (Iterator<Series> si = area.getSeries().iterator(); si.hasNext(); ) {
                if (si.next().getName().startsWith(PREFIX)) {
                    si.remove();
                }
            }
        }
    }

    @Override
    public void fromJSONObject(final JSONObject pObject) throws JSONException {
        // The list is built aside and swapped in only after every entry parses, so a failing entry
        // leaves the current indicators unchanged.
        final JSONArray array = pObject.getJSONArray("indicators");
        final ArrayList<AbstractIndicator> list = new ArrayList<AbstractIndicator>();
        for (int i = 0; i < array.length(); i++) {
            final JSONObject o = array.getJSONObject(i);
            // className must name an AbstractIndicator subclass that has a public no-arg
            // constructor.
            final AbstractIndicator indicator = (AbstractIndicator) Reflection.newInstance(o.getString("className"));
            indicator.fromJSONObject(o.getJSONObject("indicator"));
            list.add(indicator);
        }
        fIndicators.clear();
        fIndicators.addAll(list);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        final JSONArray array = new JSONArray();
        for (AbstractIndicator indicator : fIndicators) {
            final JSONObject o = new JSONObject();
            o.put("className", indicator.getClass().getName());
            o.put("indicator", indicator.toJSONObject());
            array.put(o);
        }
        final JSONObject r = new JSONObject();
        r.put("indicators", array);
        return r;
    }
}
