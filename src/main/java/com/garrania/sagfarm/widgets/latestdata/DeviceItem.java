/*
 * Holds a device's name, type and id; the fields are package-private, so ConfigureActivity and the
 * provider read and set them directly as well as through the accessors.
 */
package com.garrania.sagfarm.widgets.latestdata;

public class DeviceItem {
    String deviceName;
    String deviceType;
    String deviceID;

    public DeviceItem() { }

    public DeviceItem(String deviceName, String deviceType, String deviceID) {
        this.deviceName = deviceName;
        this.deviceType = deviceType;
        this.deviceID = deviceID;
    }

    public void setName(String dName) {
        this.deviceName = dName;
    }

    public void setType(String dType) {
        this.deviceType = dType;
    }

    public void setID(String dID) { this.deviceID = dID; }

    public String getDeviceName() { return  this.deviceName; }
    public String getDeviceType() { return  this.deviceType; }
    public String getDeviceID() { return  this.deviceID; }
}
