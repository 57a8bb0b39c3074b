/*
 * Reads the network operator name once, when the class is first used, and keeps it in a static
 * field.
 */
package com.ixrenix.apaas.flylog.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class NetworkInfo {

    /**
     * 运营商名称，取不到时为空
     */
    public static String operator = operator();

    private static String operator() {
        // operator() runs only from the field initializer, so any failure here, such as an unset
        // context, leaves the name empty from then on.
        try {
            TelephonyManager manager = (TelephonyManager) ApplicationContext.context.getSystemService(Context.TELEPHONY_SERVICE);
            String name = manager.getNetworkOperatorName();
            return name == null ? "" : name;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

}
