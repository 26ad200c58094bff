package com.garrania.sagfarm.widgets.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One reading: its data type ("0" time, "11" picture, "12" video, others are values), name, value
 * and unit.
 */
public class LatestData {
  public String dataType;
  public String name;
  public String value;
  public String unit;

  public LatestData(JSONObject json) {
    dataType = json.optString("dataType");
    name = json.optString("name");
    value = json.optString("value");
    unit = json.optString("unit");
  }

  public JSONObject toJSONObject() {
    JSONObject json = new JSONObject();
    try {
      json.put("dataType", dataType).put("name", name).put("value", value).put("unit", unit);
    } catch (JSONException e) {
      // put only throws for a null key
    }
    return json;
  }
}
