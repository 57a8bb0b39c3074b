/*
 * Holds the one process-wide context that the flylog utilities read.
 */
package com.ixrenix.apaas.flylog.utils;

import android.content.Context;

public class ApplicationContext {

    /**
     * Set by FlyLog's constructors before anything else here is used.
     */
    public static Context context;

}
