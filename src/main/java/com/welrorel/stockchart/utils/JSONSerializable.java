/*
 * Base for objects that write their state to a JSONObject and read it back from one.
 */
package com.welrorel.stockchart.utils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONSerializable {

    public abstract void fromJSONObject(JSONObject json) throws JSONException;

    public abstract JSONObject toJSONObject() throws JSONException;

}
