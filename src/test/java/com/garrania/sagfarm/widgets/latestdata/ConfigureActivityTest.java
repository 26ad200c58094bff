/*
 * Robolectric tests of the widget configuration screen. Each test begins with two devices stored
 * as the app leaves them and widget 7 already set to the second device. The tests then use the
 * real search box, list and item click. They check the listed devices, the search filter, what
 * choosing a device saves and starts, finishing without a widget ID, and that deleting the widget
 * clears its saved choice.
 */
package com.garrania.sagfarm.widgets.latestdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrania.sagfarm.R;
import com.garrania.sagfarm.widgets.utils.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigureActivityTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private ConfigureActivity activity;

  @Before
  public void storeDevicesAndOpen() {
    Common.getAppPrefs(context).edit().putString("deviceList",
        "[{\"deviceName\":\"一号大棚\",\"deviceType\":\"1\",\"deviceID\":\"GH-001\"},"
        + "{\"deviceName\":\"气象站\",\"deviceType\":\"2\",\"deviceID\":\"WS-007\"}]").commit();
    // Saving widget 7's choice in advance makes the current-selection tip show the second device
    // when the screen opens.
    ConfigureActivity.saveConfig(context, 7, new DeviceItem("气象站", "2", "WS-007"));
    activity = Robolectric.buildActivity(ConfigureActivity.class, new Intent(context, ConfigureActivity.class)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
  }

  private ListView list() {
    return activity.findViewById(R.id.configure_list);
  }

  /**
   * Enters the keyword, presses search and returns how many rows the adapter holds afterwards.
   */
  private int search(String keyword) {
    ((EditText) activity.findViewById(R.id.search_input)).setText(keyword);
    activity.findViewById(R.id.search_btn).performClick();
    return list().getAdapter().getCount();
  }

  @Test
  public void listsStoredDevicesAndShowsCurrentSelection() {
    assertEquals(2, list().getAdapter().getCount());
    assertEquals("当前选择：气象站", ((TextView) activity.findViewById(R.id.current_sel_tip)).getText().toString());
  }

  @Test
  public void searchMatchesNameOrIdCaseSensitivelyAndBlankRestoresAll() {
    assertEquals(1, search("大棚"));
    assertEquals(1, search("WS-0"));
    // A lower-case "ws" finds nothing even though WS-007 exists, which shows that matching is
    // case-sensitive. A keyword of only spaces brings both devices back.
    assertEquals(0, search("ws"));
    assertEquals(2, search("  "));
  }

  @Test
  public void pickSavesSelectionStartsUpdateAndReturnsOk() {
    search("GH");
    // After searching for "GH" only the first device is left, so row 0 is that device.
    list().performItemClick(null, 0, 0);

    assertEquals("GH-001", ConfigureActivity.loadConfig(context, 7).deviceID);
    Intent update = shadowOf(activity).getNextStartedService();
    assertEquals(DeviceLatestDataProvider.UpdateServices.class.getName(), update.getComponent().getClassName());
    // The update service receives the widget ID as an int array under appWidgetIds.
    assertArrayEquals(new int[]{7}, update.getIntArrayExtra("appWidgetIds"));
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
  }

  @Test
  public void withoutWidgetIdFinishesCanceled() {
    activity = Robolectric.buildActivity(ConfigureActivity.class).setup().get();

    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
  }

  @Test
  public void deletingWidgetRemovesItsSelection() {
    // The deletion broadcast goes straight to the provider's onReceive, without passing through a
    // widget host.
    new DeviceLatestDataProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));

    // loadConfig returns an empty deviceID for a widget that has no saved choice.
    assertEquals("", ConfigureActivity.loadConfig(context, 7).deviceID);
  }
}
