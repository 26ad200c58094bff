package com.garrania.sagfarm.widgets.request;

/**
 * A device's status, the text the widget shows in brackets.
 */
public class DeviceStatus {
  public String status = "";
}
