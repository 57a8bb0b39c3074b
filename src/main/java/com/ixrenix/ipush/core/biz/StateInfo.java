/*
 * Holds one registration submit in final fields set once by the constructor, with a nested biz
 * DeviceInfo for the device part. The unregister flag lets the same shape go out in both states.
 */
package com.ixrenix.ipush.core.biz;

/**
 * A registration submit (request 2, JSON): the self channel's reg id, or a vendor channel's.
 */
public class StateInfo {
    public final String appId;
    public final String appKey;
    public final String xwRegId;
    public final String manuRegId;
    public final String channel;
    public final int regType;
    public final int sdkVersionCode;
    public final DeviceInfo deviceInfo;
    public final boolean unregister;

    /**
     * The nine arguments follow field order. The two reg id strings sit next to each other, as do
     * regType and sdkVersionCode, so swapping either pair still compiles.
     */
    public StateInfo(String appId, String appKey, String xwRegId, String manuRegId, String channel, int regType,
                     int sdkVersionCode, DeviceInfo deviceInfo, boolean unregister) {
        this.appId = appId;
        this.appKey = appKey;
        this.xwRegId = xwRegId;
        this.manuRegId = manuRegId;
        this.channel = channel;
        this.regType = regType;
        this.sdkVersionCode = sdkVersionCode;
        this.deviceInfo = deviceInfo;
        this.unregister = unregister;
    }
}
