/*
 * Base for indicators. It holds a period count (20 by default), the index of the point value to
 * read (0 by default) and a configuration supplied by the subclass, and writes all three to and
 * from JSON under "conf", "periodsCount" and "valueIndex". Subclasses compute their output in
 * recalc from a point adapter and may add their own JSON fields on top of these.
 */
package com.welrorel.stockchartpro.indicators;

import com.welrorel.stockchart.Series;
import com.welrorel.stockchart.utils.JSONSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractIndicator extends JSONSerializable {
  private int fPeriodsCount = 20;
  private int fValueIndex = 0;
  private final IndicatorConfiguration fConfig;

  public AbstractIndicator(final IndicatorConfiguration pConfig) {
    fConfig = pConfig;
  }

  @Override
  public String toString() {
    // The label shows only the period count, e.g. "20"; subclasses append their own parameters.
    return String.format("%d", fPeriodsCount);
  }

  public int getPeriodsCount() {
    return fPeriodsCount;
  }

  public void setPeriodsCount(final int pPeriodsCount) {
    fPeriodsCount = pPeriodsCount;
  }

  public int getValueIndex() {
    return fValueIndex;
  }

  public void setValueIndex(final int pValueIndex) {
    fValueIndex = pValueIndex;
  }

  /**
   * Get the indicator's configuration.
   */
  public IndicatorConfiguration getConfiguration() {
    return fConfig;
  }

  @Override
  public void fromJSONObject(final JSONObject pObject) throws JSONException {
    // All three keys are required. If "periodsCount" or "valueIndex" is missing, JSONException is
    // thrown after the configuration has already been loaded.
    getConfiguration().fromJSONObject(pObject.getJSONObject("conf"));
    fPeriodsCount = pObject.getInt("periodsCount");
    fValueIndex = pObject.getInt("valueIndex");
  }

  @Override
  public JSONObject toJSONObject() throws JSONException {
    final JSONObject r = new JSONObject();
    r.put("conf", getConfiguration().toJSONObject());
    r.put("valueIndex", fValueIndex);
    r.put("periodsCount", fPeriodsCount);
    return r;
  }

  /**
   * Recalculates the indicator over the given points.
   *
   * Implemented by all indicators.
   *
   * @return the IndicatorData object representing the data the indicator generated.
   */
  public abstract IndicatorData recalc(final Series.IPointAdapter pSeries);
}
