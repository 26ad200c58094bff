package com.garrania.sagfarm.widgets.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garrania.sagfarm.widgets.latestdata.DeviceItem;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the app leaves for the widget after log-in, kept in its own preferences file: the device
 * list, the token info and the API server's address.
 */
public class Common {

  public static final String APP_PREFS_NAME = "com.garrania.sagfarm";
  public static final String TOKEN_INFO_KEY = "tokenInfo";
  public static final String DEFAULT_API_HOST = "https://www.farm-vendor.example";

  public static SharedPreferences getAppPrefs(Context context) {
    return context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * The stored device list, a JSON array of {deviceName, deviceType, deviceID}. Empty when nothing
   * or nothing readable is stored.
   */
  public static ArrayList<DeviceItem> getDeviceList(Context context) {
    ArrayList<DeviceItem> list = new ArrayList<DeviceItem>();
    try {
      JSONArray devices = new JSONArray(getAppPrefs(context).getString("deviceList", "[]"));
      for (int i = 0; i < devices.length(); i++) {
        JSONObject device = devices.getJSONObject(i);
        list.add(new DeviceItem(
            device.getString("deviceName"), device.getString("deviceType"), device.getString("deviceID")));
      }
    } catch (JSONException e) {
      list.clear();
    }
    return list;
  }

  /**
   * The stored token info, a JSON object with accessToken and refreshToken; empty when none.
   */
  public static JSONObject getTokenInfo(Context context) {
    try {
      return new JSONObject(getAppPrefs(context).getString(TOKEN_INFO_KEY, "{}"));
    } catch (JSONException e) {
      return new JSONObject();
    }
  }

  /**
   * Sends a request to the API server with the stored access token, a POST when a form body is
   * given. Returns the JSON reply, or null when the request fails or is refused.
   */
  public static JSONObject requestAPI(Context context, String path, String form) {
    String host = getAppPrefs(context).getString("apiHost", DEFAULT_API_HOST);
    try {
      HttpURLConnection conn = (HttpURLConnection) new URL(host + path).openConnection();
      conn.setRequestProperty("Authorization", "Bearer " + getTokenInfo(context).optString("accessToken"));
      if (form != null) {
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
          out.write(form.getBytes("UTF-8"));
        }
      }
      try (InputStream in = conn.getInputStream()) {
        return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
      }
    } catch (Exception e) {
      return null;
    }
  }

  public static boolean isToday(Date date) {
    SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
    return day.format(date).equals(day.format(new Date()));
  }

  public static String getCurrentTimeHM(Date date) {
    return new SimpleDateFormat("HH:mm").format(date);
  }

  public static String getCurrentTimeYMDHM(Date date) {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
  }

  /**
   * Downloads and decodes an image; null when the URL is empty or the download fails.
   */
  public static Bitmap getHttpBitmap(String url) {
    if (url == null || url.isEmpty()) {
      return null;
    }
    try (InputStream in = new URL(url).openStream()) {
      return BitmapFactory.decodeStream(in);
    } catch (Exception e) {
      return null;
    }
  }
}
