/*
 * Fetches one device's latest readings with a GET, putting the URL-encoded type and ID into the
 * query, and turns each object in the reply's data array into a LatestData.
 */
package com.garrania.sagfarm.widgets.request;

import android.content.Context;
import android.net.Uri;

import com.garrania.sagfarm.widgets.utils.Common;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the API server for one device's latest readings.
 */
public class LatestDataRequest {
  private final Context context;
  private final String deviceType;
  private final String deviceID;

  public LatestDataRequest(Context context, String deviceType, String deviceID) {
    this.context = context;
    this.deviceType = deviceType;
    this.deviceID = deviceID;
  }

  // A failed request gives an empty list, never null.
  public ArrayList<LatestData> getData() {
    ArrayList<LatestData> list = new ArrayList<LatestData>();
    JSONObject reply = Common.requestAPI(
        context,
        "/api/device/latestData?deviceType=" + Uri.encode(deviceType) + "&deviceID=" + Uri.encode(deviceID),
        null
    );
    if (reply == null) {
      return list;
    }
    try {
      JSONArray data = reply.getJSONArray("data");
      for (int i = 0; i < data.length(); i++) {
        list.add(new LatestData(data.getJSONObject(i)));
      }
    } catch (JSONException e) {
      // If the reply has no data array or has an entry that is not an object, any readings already
      // added are dropped, so callers get either all readings or none.
      list.clear();
    }
    return list;
  }
}
