/*
 * Keeps each latest-data widget current. onUpdate and ConfigureActivity both call updateAppWidget,
 * which hands widget ids to UpdateServices; that IntentService, on its worker thread, refreshes
 * the token, reads each widget's stored device, fetches its latest data and status, and builds and
 * pushes a RemoteViews for it. Grid values are not drawn here: they are serialized to JSON and
 * passed to RemoteAdapterService through the adapter intent. onDeleted removes the stored
 * selection of each deleted widget.
 */
package com.garrania.sagfarm.widgets.latestdata;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.garrania.sagfarm.R;
import com.garrania.sagfarm.widgets.request.DeviceStatus;
import com.garrania.sagfarm.widgets.request.DeviceStatusRequest;
import com.garrania.sagfarm.widgets.request.LatestData;
import com.garrania.sagfarm.widgets.request.LatestDataRequest;
import com.garrania.sagfarm.widgets.request.TokenRefreshRequest;
import com.garrania.sagfarm.widgets.utils.Common;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceLatestDataProvider extends AppWidgetProvider {

  public static final String DETAIL_ACTION = "com.garrania.sagfarm.widgets.latestdata.DeviceLatestDataProvider.detail.action";

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

    updateAppWidget(context, appWidgetIds);
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    for (int appWidgetId : appWidgetIds) {
      ConfigureActivity.deleteConfig(context, appWidgetId);
    }
  }

  /**
   * Starts the service rather than working here, since building the views makes blocking network
   * requests; the extra key "appWidgetIds" must match the one onHandleIntent reads.
   */
  public static void updateAppWidget(Context context, int[] appWidgetIds) {
    Intent appIntent= new Intent(context, UpdateServices.class);
    appIntent.putExtra("appWidgetIds", appWidgetIds);
    context.startService(appIntent);
  }

  public static class UpdateServices extends IntentService {

    private final String TAG = "UpdateServices";

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public UpdateServices() {
      super("UpdateServices");
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

      // Widgets are rebuilt one after another, and each one's views are pushed as soon as they are
      // built.
      int[] allWidgetIds = intent.getIntArrayExtra("appWidgetIds");

      for (int i=0; i<allWidgetIds.length; i++) {

        int appWidgetId = allWidgetIds[i];

        RemoteViews updateView = buildUpdates(this, appWidgetId);

        AppWidgetManager.getInstance(this).updateAppWidget(appWidgetId, updateView);
      }
    }

    /**
     * The token refresh runs before either request is created. A widget with no saved device is
     * still built, using empty device type and id.
     */
    public RemoteViews buildUpdates(Context context, int appWidgetId) {

      TokenRefreshRequest tokenRefreshRequest = new TokenRefreshRequest(context);

      tokenRefreshRequest.refresh();

      DeviceItem configData = ConfigureActivity.loadConfig(context, appWidgetId);

      Common.getTokenInfo(context);

      LatestDataRequest latestDataRequest = new LatestDataRequest(
          context,
          configData.deviceType,
          configData.deviceID
      );

      DeviceStatusRequest deviceStatusRequest = new DeviceStatusRequest(
          context,
          configData.deviceType,
          configData.deviceID
      );

      ArrayList<LatestData> latestData = latestDataRequest.getData();
      DeviceStatus deviceStatus = deviceStatusRequest.getData();

      RemoteViews updateViews = new RemoteViews(
          context.getPackageName(),
          R.layout.device_latestdata_appwidget
      );


      updateViews.setTextViewText(R.id.deviceName, configData.deviceName);
      updateViews.setTextViewText(R.id.deviceStatus, "(" + deviceStatus.status + ")");

      // With no data only the name, status and an empty-data label are set; photo and grids keep
      // their layout defaults.
      if (latestData.size() == 0) {
        updateViews.setTextViewText(R.id.update_time, "数据空");
      } else {
        updateViews.setTextViewText(R.id.update_time, getCollectTime(latestData));

        Bitmap photo = getPhoto(latestData);

        // When getPhoto gives null the image view is hidden rather than left blank.
        if (photo != null) {
          updateViews.setImageViewBitmap(R.id.photo, photo);
        } else {
          updateViews.setViewVisibility(R.id.photo, View.GONE);
        }

        // Entries of types "0", "11" and "12" are removed first, since the time and photo are
        // shown above the grid.
        ArrayList<LatestData> remoteViewData = packageRemoteViewData(latestData);
        String dataJSON = stringifyCollectData(remoteViewData);

        // The grid items are supplied by RemoteAdapterService

        Intent intentSync = new Intent(context, RemoteAdapterService.class);
        intentSync.putExtra("dataJSON", dataJSON);
        intentSync.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
        // Intent equality ignores extras, so the intent's own URI is copied into its data; this
        // keeps each widget's adapter intent distinct and stops the system reusing another
        // widget's factory.
        intentSync.setData(Uri.parse(intentSync.toUri(Intent.URI_INTENT_SCHEME)));

        // Zero values hide both grids, one to four use the fixed grid and five or more the
        // flexible one; for example 3 values select collectDataGrid_fix.
        if (remoteViewData.size() == 0) {
          updateViews.setViewVisibility(R.id.collectDataGrid_fix, View.GONE);
          updateViews.setViewVisibility(R.id.collectDataGrid_flex, View.GONE);
        } else if (remoteViewData.size() <= 4) {
          updateViews.setViewVisibility(R.id.collectDataGrid_fix, View.VISIBLE);
          updateViews.setViewVisibility(R.id.collectDataGrid_flex, View.GONE);

          updateViews.setRemoteAdapter(R.id.collectDataGrid_fix, intentSync);

        } else {
          updateViews.setViewVisibility(R.id.collectDataGrid_fix, View.GONE);
          updateViews.setViewVisibility(R.id.collectDataGrid_flex, View.VISIBLE);

          updateViews.setRemoteAdapter(R.id.collectDataGrid_flex, intentSync);
        }
      }

      Uri deviceDetailUri = Uri.parse("https://www.farm-vendor.example/app/deviceDetail?deviceID=" + configData.deviceID + "&deviceType=" + configData.deviceType);
      Intent detailIntent = new Intent(Intent.ACTION_VIEW, deviceDetailUri);
      // Tapping anywhere on the widget opens the device detail page in a viewer, with the device
      // id and type as query parameters.
      PendingIntent detailPendingIntent = PendingIntent.getActivity(
          context,
          0,
          detailIntent,
          0
      );

      updateViews.setOnClickPendingIntent(R.id.click_mask, detailPendingIntent);

      return updateViews;
    }

    /**
     * Get the update time from collection data.
     * */
    public String getCollectTime(ArrayList<LatestData> collectData) {
      // Stays empty if no entry qualifies, so the result is only the suffix.
      String collectTime = "";

      for (int i=0; i<collectData.size(); i++) {
        LatestData data = collectData.get(i);
        // Uses the first type "0" entry with a value, read as seconds: "60" becomes 60000 ms. A
        // non-numeric value makes parseLong throw.
        if (data.dataType.equals("0") && !data.value.isEmpty()) {
          long timestamp = Long.parseLong(data.value) * 1000;
          Date time = new Date(timestamp);
          boolean isToday = Common.isToday(time);

          // Today's times show hours and minutes only; older ones include the date.
          if (isToday) {
            collectTime = Common.getCurrentTimeHM(time);
          } else {
            collectTime = Common.getCurrentTimeYMDHM(time);
          }

          break;
        }
      }

      return collectTime + " 更新";
    }

    /**
     * Load the first photo in the collection data, resized.
     * */
    public Bitmap getPhoto(ArrayList<LatestData> collectData) {
      String url = "";
      for (int i=0; i<collectData.size(); i++) {
        LatestData data = collectData.get(i);
        if (data.dataType.equals("11")) {
          // Only the first type "11" entry is used, with a resize query for width 720 appended to
          // its address.
          url = data.value + "?x-oss-process=image/resize,w_720";
          break;
        }
      }

      return Common.getHttpBitmap(url);
    }

    /**
     * Prepare data for the bottom collect Data GridView.
     * */
    public ArrayList<LatestData> packageRemoteViewData(ArrayList<LatestData> collectData) {
      ArrayList<LatestData> list = new ArrayList<LatestData>();

      for (int i=0; i<collectData.size(); i++) {
        LatestData data = collectData.get(i);
        // Entries keep their original order; everything except these three types passes.
        boolean isPicture = data.dataType.equals("11");
        boolean isVideo = data.dataType.equals("12");
        boolean isTime = data.dataType.equals("0");

        if (
            !isPicture
                && !isVideo
                && !isTime
        ) {
          list.add(collectData.get(i));
        }
      }
      return list;
    }

    /**
     * Builds a JSON array from each entry's toJSONObject in list order; this string is what the
     * grid service receives as "dataJSON".
     */
    public String stringifyCollectData(ArrayList<LatestData> collectData) {
      JSONArray collectDataJSON = new JSONArray();

      for (int i=0; i<collectData.size(); i++) {
        JSONObject singleData = collectData.get(i).toJSONObject();
        collectDataJSON.put(singleData);
      }

      return collectDataJSON.toString();
    }
  }
}
