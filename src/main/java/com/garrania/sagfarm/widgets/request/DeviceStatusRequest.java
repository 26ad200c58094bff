/*
 * Fetches one device's status with a GET, putting the URL-encoded type and ID into the query, and
 * wraps the reply's status field in a DeviceStatus.
 */
package com.garrania.sagfarm.widgets.request;

import android.content.Context;
import android.net.Uri;

import com.garrania.sagfarm.widgets.utils.Common;

import org.json.JSONObject;

/**
 * Asks the API server for one device's status.
 */
public class DeviceStatusRequest {
  private final Context context;
  private final String deviceType;
  private final String deviceID;

  public DeviceStatusRequest(Context context, String deviceType, String deviceID) {
    this.context = context;
    this.deviceType = deviceType;
    this.deviceID = deviceID;
  }

  // A failed request gives an empty status, never null.
  public DeviceStatus getData() {
    DeviceStatus deviceStatus = new DeviceStatus();
    JSONObject reply = Common.requestAPI(
        context,
        "/api/device/status?deviceType=" + Uri.encode(deviceType) + "&deviceID=" + Uri.encode(deviceID),
        null
    );
    if (reply != null) {
      // If the reply has no status field, optString gives an empty string, so the status is never
      // null.
      deviceStatus.status = reply.optString("status");
    }
    return deviceStatus;
  }
}
