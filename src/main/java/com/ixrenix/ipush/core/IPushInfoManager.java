/*
 * Singleton that reports fixed SDK version values and device details. The model comes from Build,
 * the manufacturer from DeviceUtil, and the current channel from IPushClient, whose client is
 * created on first use.
 */
package com.ixrenix.ipush.core;

import android.os.Build;

import com.ixrenix.ipush.core.utils.DeviceUtil;

/**
 * 调用此类的方法可以实现功能的信息的获取
 */
public class IPushInfoManager {

    public static IPushInfoManager INSTANCE = new IPushInfoManager();

    /**
     * The private constructor makes INSTANCE the only object this class creates.
     */
    private IPushInfoManager() {
    }

    /**
     * 获取打包版本
     */
    public String getBuildVersion() {
        return "5.3.1.5";
    }

    /**
     * 获取设备信息。
     */
    public String getDeviceInfo() {
        return Build.MODEL;
    }

    /**
     * 获取设备厂商名称。
     */
    public String getDeviceManu() {
        return DeviceUtil.INSTANCE.getManufacturer();
    }

    /**
     * 获取当前主通道标识
     */
    public String getCurrentChannel() {
        return IPushClient.getCurrentChannel();
    }


    /**
     * 获取 SDK 版本。
     */
    @Deprecated
    public int getSDKVersion() {
        return 50;
    }

}
