package com.welrorel.stockchartpro.indicators;

import com.welrorel.stockchart.renderers.AbstractRenderer;
import com.welrorel.stockchart.renderers.LineRenderer;
import com.welrorel.stockchart.utils.JSONSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Says where an indicator is drawn (its own area, or over the prices) and which output ids become
 * series, each with the renderer from createRenderer.
 */
public class IndicatorConfiguration extends JSONSerializable {

    private static final int[] COLORS = { 0xff2196f3, 0xffff9800, 0xff9c27b0 };

    private boolean fOwnArea;
    /**
     * The order of the ids sets both the order in which series are added and their colours.
     */
    private final int[] fIds;

    public IndicatorConfiguration(boolean ownArea, int... ids) {
        fOwnArea = ownArea;
        fIds = ids;
    }

    public boolean isOwnArea() {
        return fOwnArea;
    }

    public int[] getIds() {
        return fIds;
    }

    /**
     * A line whose colour depends on the id's place in the id list.
     */
    protected AbstractRenderer createRenderer(int id) {
        int k = 0;
        // The loop stops at the last index, so an id not in the list takes the last id's colour.
        // With ids {600, 601}, 600 uses COLORS[0] and 601 uses COLORS[1].
        while (k < fIds.length - 1 && fIds[k] != id)
            k++;
        final LineRenderer r = new LineRenderer();
        r.getAppearance().setOutlineColor(COLORS[k % COLORS.length]);
        return r;
    }

    @Override
    public void fromJSONObject(JSONObject json) throws JSONException {
        // Only ownArea is saved; the ids always come from the subclass constructor.
        fOwnArea = json.getBoolean("ownArea");
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        final JSONObject r = new JSONObject();
        r.put("ownArea", fOwnArea);
        return r;
    }
}
