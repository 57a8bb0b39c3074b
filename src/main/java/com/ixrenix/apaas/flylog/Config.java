/*
 * Holds one mutable global switch that the probe senders read.
 */
package com.ixrenix.apaas.flylog;

public class Config {

    /**
     * 总开关：关闭后 sendProbe/sendProbeAsync 不再记录任何探针
     */
    public static boolean isEnable = true;

}
