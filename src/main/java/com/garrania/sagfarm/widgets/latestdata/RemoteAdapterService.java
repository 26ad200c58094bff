/*
 * Supplies widget grids: each adapter intent, carrying its dataJSON extra, goes to a new
 * GridRemoteViewsFactory with the application context.
 */
package com.garrania.sagfarm.widgets.latestdata;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class RemoteAdapterService extends RemoteViewsService {

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return (new GridRemoteViewsFactory(this.getApplicationContext(), intent));
  }
}
