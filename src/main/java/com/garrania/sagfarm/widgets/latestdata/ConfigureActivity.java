/*
 * Lets the user pick which device a home-screen widget shows, and stores that choice per widget
 * id. onCreate reads the widget id from the launching intent, lists devices from
 * Common.getDeviceList and shows the current selection. The search button filters that list, and
 * tapping a row saves the device, asks DeviceLatestDataProvider to redraw the widget and returns
 * RESULT_OK. The static saveConfig, loadConfig and deleteConfig manage three preference keys per
 * widget and are also used by the provider.
 */
package com.garrania.sagfarm.widgets.latestdata;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrania.sagfarm.R;
import com.garrania.sagfarm.widgets.utils.Common;

import java.util.ArrayList;

public class ConfigureActivity extends Activity implements AdapterView.OnItemClickListener {
  /**
   * Stays INVALID_APPWIDGET_ID unless the launching intent carries a widget id; every saved key is
   * built from it.
   */
  int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

  ArrayList<DeviceItem> originData =  new ArrayList<DeviceItem>();
  ArrayList<DeviceItem> displayData = null;
  ConfigureListAdapter mListAdapter = null;

  EditText searchInput = null;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    Intent intent = getIntent();
    // Set first so that leaving without choosing reports a cancel and the host drops the new
    // widget.
    setResult(RESULT_CANCELED);
    setContentView(R.layout.device_latestdata_appwidget_config);

    searchInput = findViewById(R.id.search_input);

    Button searchBtn = findViewById(R.id.search_btn);
    searchBtn.setOnClickListener(onSearchBtnClick);

    ListView listView = findViewById(R.id.configure_list);
    originData = Common.getDeviceList(this);
    // displayData starts as the same list object, not a copy, so an empty search can restore it
    // directly.
    displayData = originData;
    mListAdapter = new ConfigureListAdapter(this, displayData);
    listView.setAdapter(mListAdapter);
    listView.setOnItemClickListener(this);


    Bundle extras = intent.getExtras();
    if (extras != null) {
      mAppWidgetId = extras.getInt(
          AppWidgetManager.EXTRA_APPWIDGET_ID,
          AppWidgetManager.INVALID_APPWIDGET_ID
      );
    }
    // Without a valid id there is nothing to configure or save to, so the screen closes.
    if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      finish();
    }

    TextView curSelTip = findViewById(R.id.current_sel_tip);
    // For a widget not yet configured loadConfig gives an empty name, so only the label prefix
    // appears.
    DeviceItem curDevice = loadConfig(this, mAppWidgetId);
    curSelTip.setText("当前选择：" + curDevice.deviceName);
  }


  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    // position indexes displayData, the list last given to the adapter, so it still matches the
    // rows after a search.
    DeviceItem selected = displayData.get(position);

    // Saved before the update request, because the update service reads the selection back from
    // preferences.
    saveConfig(ConfigureActivity.this, mAppWidgetId, selected);

    DeviceLatestDataProvider.updateAppWidget(ConfigureActivity.this, new int[]{mAppWidgetId});

    // The result must carry the widget id for the host to accept the configuration.
    Intent resultValue = new Intent();
    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    setResult(RESULT_OK, resultValue);
    finish();
  }

  /**
   * Keeps items whose name or id contains the keyword, case-sensitively; for example "A1" keeps a
   * device with id "A12". An empty or all-space keyword restores the full list.
   */
  View.OnClickListener onSearchBtnClick = o -> {
    String keyword = searchInput.getText().toString().trim();

    int originSize = originData.size();

    if (keyword.isEmpty()) {
      displayData = originData;
    } else {
      displayData = new ArrayList<DeviceItem>();

      for (int i = 0; i < originSize; i++) {
        DeviceItem item = originData.get(i);
        if (item.deviceName.contains(keyword) || item.deviceID.contains(keyword)) {
          displayData.add(new DeviceItem(
              item.deviceName, item.deviceType, item.deviceID
          ));
        }
      }
    }

    // The adapter gets the new list so the rows and onItemClick use the same data.
    mListAdapter.changeData(displayData);

  };


  // Preferences file and key prefix for the per-widget device selection
  private static final String PREFS_NAME = "com.garrania.sagfarm.widgets.latestdata.DeviceLatestDataProvider";
  /**
   * Widget id 7 gives keys "widget_7_deiceID", "widget_7_deiceType" and "widget_7_deiceName"; the
   * suffixes must match in save, load and delete.
   */
  private static final String PREF_PREFIX_KEY = "widget_";

  /**
   * Overwrites any earlier selection; commit writes synchronously, so the values are stored before
   * the widget update that follows.
   */
  public static void saveConfig(Context context, int appWidgetId, DeviceItem data) {

    SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
    prefs.putString(PREF_PREFIX_KEY + appWidgetId + "_deiceID", data.deviceID);
    prefs.putString(PREF_PREFIX_KEY + appWidgetId + "_deiceType", data.deviceType);
    prefs.putString(PREF_PREFIX_KEY + appWidgetId + "_deiceName", data.deviceName);
    prefs.commit();
  }

  // Read the selected device for this widget.
  // Values that were never saved come back as empty strings.
  public static DeviceItem loadConfig(Context context, int appWidgetId) {

    DeviceItem configData = new DeviceItem();

    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    configData.deviceID = prefs.getString(PREF_PREFIX_KEY + appWidgetId + "_deiceID", "");
    configData.deviceType = prefs.getString(PREF_PREFIX_KEY + appWidgetId + "_deiceType", "");
    configData.deviceName = prefs.getString(PREF_PREFIX_KEY + appWidgetId + "_deiceName", "");

    return configData;
  }

  /**
   * Called from the provider's onDeleted so a removed widget leaves no stored selection behind.
   */
  public static void deleteConfig(Context context, int appWidgetId) {
    SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
    prefs.remove(PREF_PREFIX_KEY + appWidgetId + "_deiceID");
    prefs.remove(PREF_PREFIX_KEY + appWidgetId + "_deiceType");
    prefs.remove(PREF_PREFIX_KEY + appWidgetId + "_deiceName");
    prefs.commit();
  }
}
