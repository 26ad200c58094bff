/*
 * Shows a list of DeviceItem as rows of a list view, each with the device's name and ID. The list
 * belongs to the caller. changeData puts in another list and tells the view to redraw, so a filter
 * can replace the rows without making a new adapter.
 */
package com.garrania.sagfarm.widgets.latestdata;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrania.sagfarm.R;

import java.util.ArrayList;

/**
 * Rows of the configure list: each device's name and ID.
 */
public class ConfigureListAdapter extends BaseAdapter {
  private final Context context;
  private ArrayList<DeviceItem> data;

  public ConfigureListAdapter(Context context, ArrayList<DeviceItem> data) {
    this.context = context;
    this.data = data;
  }

  public void changeData(ArrayList<DeviceItem> list) {
    data = list;
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return data.size();
  }

  @Override
  public Object getItem(int position) {
    return data.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position is used as the ID, so each ID points to a different device after changeData
    // replaces the list.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    // A new row is inflated only when the list view offers no recycled one. A recycled row still
    // holds its old texts until the two setText calls below replace them.
    if (view == null) {
      view = LayoutInflater.from(context).inflate(R.layout.configure_list_item, parent, false);
    }
    DeviceItem item = data.get(position);
    ((TextView) view.findViewById(R.id.device_name)).setText(item.deviceName);
    ((TextView) view.findViewById(R.id.device_id)).setText(item.deviceID);
    return view;
  }
}
