package com.garrania.sagfarm.widgets.request;

import android.content.Context;
import android.net.Uri;

import com.garrania.sagfarm.widgets.utils.Common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trades the stored refresh token for a new access token and stores it beside the refresh token.
 */
public class TokenRefreshRequest {
  private final Context context;

  public TokenRefreshRequest(Context context) {
    this.context = context;
  }

  // A refused or failed refresh leaves the stored token info as it was.
  public void refresh() {
    JSONObject tokenInfo = Common.getTokenInfo(context);
    JSONObject reply = Common.requestAPI(
        context,
        "/api/token/refresh",
        "refreshToken=" + Uri.encode(tokenInfo.optString("refreshToken"))
    );
    if (reply == null) {
      return;
    }
    try {
      tokenInfo.put("accessToken", reply.getString("accessToken"));
    } catch (JSONException e) {
      return;
    }
    Common.getAppPrefs(context).edit().putString(Common.TOKEN_INFO_KEY, tokenInfo.toString()).commit();
  }
}
