/*
 * Holds the device fields of one registration. All fields are final and set once by the
 * constructor; os is an integer code and the rest are strings.
 */
package com.ixrenix.ipush.core.biz;

/**
 * The device part of a registration submit (JSON).
 */
public class DeviceInfo {
    public final int os;
    public final String deviceId;
    public final String osVersion;
    public final String brand;
    public final String model;
    public final String imei;

    public DeviceInfo(int os, String deviceId, String osVersion, String brand, String model, String imei) {
        this.os = os;
        this.deviceId = deviceId;
        this.osVersion = osVersion;
        this.brand = brand;
        this.model = model;
        this.imei = imei;
    }
}
