/*
 * Lists the indicators held by an IndicatorManager, showing for each a display name looked up by
 * class through Resources and a parameter text from its toString. Count and items are read from
 * the manager's list on every call, so the rows reflect the manager's current contents whenever
 * the view refreshes. Rows are recycled through a Cache holder stored in the view tag.
 */
package ru.daldatia.assistant.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrorel.stockchartpro.indicators.AbstractIndicator;
import com.welrorel.stockchartpro.indicators.IndicatorManager;

import ru.daldatia.assistant.Chart.Resources;
import ru.daldatia.assistant.R;

public class IndicatorAdapter extends BaseAdapter {
    private final Context fContext;
    private final IndicatorManager fMgr;
    private Resources fResources;

    public IndicatorAdapter(Context context, IndicatorManager mgr) {
        fContext = context;
        fMgr = mgr;
        fResources = new Resources(fContext);
    }

    @Override
    public int getCount() {
        return fMgr.getIndicators().size();
    }

    @Override
    public Object getItem(int i) {
        return fMgr.getIndicators().get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cache cache;
        // A new row is inflated with no parent and gets its Cache in the tag. A recycled row hands
        // back that same Cache, so findViewById runs only once per inflated row.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)fContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.indicator_list_item, null);
            cache = new Cache(convertView);
            convertView.setTag(cache);
        } else {
            cache = (Cache)convertView.getTag();
        }

        // The cast assumes every element of getIndicators() is an AbstractIndicator.
        AbstractIndicator indicator = (AbstractIndicator)getItem(position);
        String indicatorName = fResources.getIndicatorNameByClass(indicator.getClass());
        if (indicatorName == null) {
            // Could not find name, so we use the class name instead
            indicatorName = indicator.getClass().getName();
        }
        cache.indicatorNameTextView.setText(indicatorName);
        cache.indicatorParametersTextView.setText(indicator.toString());

        return convertView;
    }

    /**
     * Holds the two TextViews found in a row, so binding a row only sets their text.
     */
    private static class Cache {
        public final View view;
        public final TextView indicatorNameTextView;
        public final TextView indicatorParametersTextView;

        public Cache(View v) {
            view = v;

            indicatorNameTextView = view.findViewById(R.id.indicatorNameTextView);
            indicatorParametersTextView = view.findViewById(R.id.indicatorParametersTextView);
        }
    }
}
