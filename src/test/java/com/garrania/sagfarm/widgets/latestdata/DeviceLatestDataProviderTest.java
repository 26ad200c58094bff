/*
 * Robolectric tests of the whole widget update path. A Python server, started once for the class,
 * serves the device data from a JSON file. The app preferences point the widget at that server.
 * Each test adds a widget, saves its device choice and runs the update service by hand. The tests
 * then check the rendered header texts, the photo, which of the two grids is shown, where a tap
 * leads, and the empty label when there is no data or the token is refused. Two more tests call
 * the grid factory and the collect-time helper directly.
 */
package com.garrania.sagfarm.widgets.latestdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.garrania.sagfarm.R;
import com.garrania.sagfarm.widgets.request.LatestData;
import com.garrania.sagfarm.widgets.utils.Common;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the widget update against the API stand-in in stubs/ and its data file.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLatestDataProviderTest {
  private static Process server;
  private static String port;
  private final Context context = RuntimeEnvironment.getApplication();

  @BeforeClass
  public static void startServer() throws Exception {
    // The first line the server prints is read as the port, so the server must print it before any
    // other output. readLine blocks until that line arrives.
    server = new ProcessBuilder("python3", "stubs/api_server.py", "stubs/farm.json", "0").start();
    port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
  }

  @AfterClass
  public static void stopServer() {
    server.destroy();
  }

  @Before
  public void storeLogin() {
    // Sends requests to the local server. The token info holds only a refresh token, and the
    // refused-token test swaps in a different one.
    Common.getAppPrefs(context).edit().putString("apiHost", "http://127.0.0.1:" + port)
        .putString("tokenInfo", "{\"refreshToken\":\"refresh-demo\"}").commit();
  }

  // Adds a widget as the host would, then runs the update that its onUpdate starts.
  private View update(String type, String id) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    int appWidgetId = shadowOf(manager).createWidget(DeviceLatestDataProvider.class, R.layout.device_latestdata_appwidget);
    ConfigureActivity.saveConfig(context, appWidgetId, new DeviceItem("一号大棚", type, id));
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    // The service is built, but onHandleIntent is called directly on the test thread, so the
    // update finishes before the views are read.
    Robolectric.buildIntentService(DeviceLatestDataProvider.UpdateServices.class, started).get().onHandleIntent(started);
    return shadowOf(manager).getViewFor(appWidgetId);
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  @Test
  public void fewReadingsFillHeaderPhotoAndFixedGridAndTapOpensDetail() {
    View widget = update("1", "GH-001");

    assertEquals("一号大棚", text(widget, R.id.deviceName));
    assertEquals("(在线)", text(widget, R.id.deviceStatus));
    // The expected text is formatted in the test's default time zone, so the assertion holds as
    // long as the widget formats in that same zone.
    assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm 更新").format(new Date(1765432800000L)), text(widget, R.id.update_time));
    assertNotNull(((ImageView) widget.findViewById(R.id.photo)).getDrawable());
    // With a few readings the fixed grid shows and the flexible grid is hidden. The five-reading
    // test checks the reverse.
    assertEquals(View.VISIBLE, widget.findViewById(R.id.collectDataGrid_fix).getVisibility());
    assertEquals(View.GONE, widget.findViewById(R.id.collectDataGrid_flex).getVisibility());

    widget.findViewById(R.id.click_mask).performClick();
    // The tap opens a device-detail URL on the default API host, with the ID and type in the
    // query, even though apiHost points at the local server.
    assertEquals("https://www.farm-vendor.example/app/deviceDetail?deviceID=GH-001&deviceType=1",
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
  }

  @Test
  public void fiveReadingsUseFlexibleGridAndNoPhotoHidesIt() {
    View widget = update("2", "WS-007");

    assertEquals(View.GONE, widget.findViewById(R.id.photo).getVisibility());
    assertEquals(View.GONE, widget.findViewById(R.id.collectDataGrid_fix).getVisibility());
    assertEquals(View.VISIBLE, widget.findViewById(R.id.collectDataGrid_flex).getVisibility());
  }

  @Test
  public void noDataOrRefusedTokenShowsEmptyLabel() {
    // For a device with no readings, the empty label takes the place of the update time.
    assertEquals("数据空", text(update("3", "SM-010"), R.id.update_time));

    Common.getAppPrefs(context).edit().putString("tokenInfo", "{\"refreshToken\":\"revoked\"}").commit();
    View widget = update("1", "GH-001");

    // When the refresh is refused, the status is empty and appears as bare brackets.
    assertEquals("()", text(widget, R.id.deviceStatus));
    assertEquals("数据空", text(widget, R.id.update_time));
  }

  @Test
  public void gridCellShowsNameAndValueWithUnit() {
    Intent intent = new Intent().putExtra("dataJSON", "[{\"name\":\"空气温度\",\"value\":\"23.5\",\"unit\":\"℃\"}]");
    RemoteViewsService.RemoteViewsFactory factory =
        Robolectric.setupService(RemoteAdapterService.class).onGetViewFactory(intent);
    factory.onCreate();

    // Applying with a null parent inflates the cell layout by itself, so its texts can be read.
    View cell = factory.getViewAt(0).apply(context, null);
    assertEquals("空气温度", text(cell, R.id.data_name));
    assertEquals("23.5℃", text(cell, R.id.data_value));
  }

  @Test
  public void collectTimeTakesFirstNonEmptyTimeAndShowsHourOnlyToday() throws Exception {
    ArrayList<LatestData> readings = new ArrayList<LatestData>();
    long now = System.currentTimeMillis() / 1000;
    // There are three time readings: an empty value, the current time in seconds, and 90. The
    // expected hour-and-minute text shows that the empty one is skipped, the first non-empty one
    // wins over the later 90, and a time from today leaves out the date.
    for (String value : new String[]{"", "" + now, "90"}) {
      readings.add(new LatestData(new JSONObject().put("dataType", "0").put("value", value)));
    }

    assertEquals(new SimpleDateFormat("HH:mm 更新").format(new Date(now * 1000)),
        new DeviceLatestDataProvider.UpdateServices().getCollectTime(readings));
  }
}
