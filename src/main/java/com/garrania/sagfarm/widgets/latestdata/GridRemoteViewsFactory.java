/*
 * Fills a widget grid through RemoteViewsService. The readings come as a JSON array string in the
 * intent's dataJSON extra and are parsed into LatestData on create and again on each data-set
 * change. The host then asks for the count and for one RemoteViews cell at each position. Every
 * rebuild reads the same stored intent, so other readings need a new factory with a new intent.
 */
package com.garrania.sagfarm.widgets.latestdata;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.garrania.sagfarm.R;
import com.garrania.sagfarm.widgets.request.LatestData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Makes one grid cell per reading in the intent's dataJSON: its name, and its value with unit.
 */
public class GridRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
  private final Context context;
  private final Intent intent;
  private final ArrayList<LatestData> data = new ArrayList<LatestData>();

  public GridRemoteViewsFactory(Context context, Intent intent) {
    this.context = context;
    this.intent = intent;
  }

  @Override
  public void onCreate() {
    onDataSetChanged();
  }

  @Override
  public void onDataSetChanged() {
    // The list is cleared first so that a refresh replaces the previous readings instead of adding
    // to them.
    data.clear();
    try {
      JSONArray array = new JSONArray(intent.getStringExtra("dataJSON"));
      for (int i = 0; i < array.length(); i++) {
        data.add(new LatestData(array.getJSONObject(i)));
      }
    } catch (JSONException e) {
      // A malformed array, or an entry that is not an object, leaves the grid empty instead of
      // partly filled.
      data.clear();
    }
  }

  @Override
  public void onDestroy() {
  }

  @Override
  public int getCount() {
    return data.size();
  }

  @Override
  public RemoteViews getViewAt(int position) {
    LatestData item = data.get(position);
    RemoteViews cell = new RemoteViews(context.getPackageName(), R.layout.device_latestdata_grid_item);
    cell.setTextViewText(R.id.data_name, item.name);
    // The value and unit are joined with no space between them, so "23.5" and "℃" give "23.5℃".
    cell.setTextViewText(R.id.data_value, item.value + item.unit);
    return cell;
  }

  @Override
  public RemoteViews getLoadingView() {
    return null;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }
}
