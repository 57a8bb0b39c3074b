/*
 * Holds the FlyLog instance that IPushTracer.init sets. debug drops messages while it is null, and
 * sendProbe hands a probe to FlyLog's async sender through a supplier lambda.
 */
package com.ixrenix.ipush.core.exp;

import com.ixrenix.apaas.flylog.FlyLog;
import com.ixrenix.apaas.flylog.probe.IProbe;

public class LogDispatcher {
    public static FlyLog log;

    public static void debug(String tag, String message) {
        FlyLog instance = log;
        if (instance != null) {
            instance.d(tag, message);
        }
    }


    /**
     * Has no null check, unlike debug, so it must run after init.
     */
    public static void sendProbe(IProbe probe) {
        log.sendProbeAsync(() -> probe);
    }
}
