/*
 * Registers Xiaomi push under the "XIAOMI" tag, with the app id and key read from manifest
 * metadata. If IPushMiReceiver stored a successful registration within the last DELAY_TIME,
 * register passes MiPushClient's current regId straight to IPushManuHandler. Otherwise it calls
 * registerPush, and the result arrives later in IPushMiReceiver.onReceiveRegisterResult.
 * clickReport pulls the "msgid" from a MiPushMessage in an intent and reports the click.
 */
package com.ixrenix.ipush.xiaomi;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.ixrenix.ipush.core.IPushClient;
import com.ixrenix.ipush.core.IPushInfoManager;
import com.ixrenix.ipush.core.IPushManuHandler;
import com.ixrenix.ipush.core.data.IPush4LogAction;
import com.ixrenix.ipush.core.exp.IPush4LogHandler;
import com.ixrenix.ipush.core.exp.IPushTracer;
import com.ixrenix.ipush.core.utils.StringUtil;
import com.ixrenix.ipush.manu.ManuRegistReceiver;

public class IPushMiRegistrar extends ManuRegistReceiver {

    private static final String TAG = IPushMiRegistrar.class.getSimpleName();
    /**
     * The preference file name; IPushMiReceiver writes it and register reads it, so both must use
     * this constant.
     */
    public static final String MI_REG_CONFIG = "ipush_config";

    public static final String MI_REG_TIME = "mi_reg_time";

    /**
     * The reuse window in milliseconds, 60 seconds.
     */
    public static final long DELAY_TIME = 60_000L;

    public IPushMiRegistrar() {
        ManuTag = "XIAOMI";
    }

    @Override
    public void register(Context context) throws Exception {
        String miId = StringUtil.INSTANCE.getMetaData(context, "com.ixrenix.ipush.mi_id");
        String miKey = StringUtil.INSTANCE.getMetaData(context, "com.ixrenix.ipush.mi_key");
        IPushTracer.d(TAG, IPush4LogHandler.makeChannelLog("IPushMiRegistrar", IPush4LogAction.REG, "begin to regist Mi channel"));

        // Reuse the stored regId if the last successful registration is recent enough
        String lastRegTime = StringUtil.INSTANCE.getString(context, MI_REG_CONFIG, MI_REG_TIME, "");
        // Example: a stored time of 1,000,000 and a current time of 1,045,000 differ by 45,000,
        // which is at most 60,000, so the stored ID is reused; at 1,070,000 the code registers
        // again. A non-numeric stored value makes parseLong throw out of register.
        if (!lastRegTime.equals("") && System.currentTimeMillis() - Long.parseLong(lastRegTime) <= DELAY_TIME) {
            IPushManuHandler.getInstance().confirmManuId(MiPushClient.getRegId(context));
            IPushTracer.d(TAG, IPush4LogHandler.makeChannelLog("IPushMiRegistrar", IPush4LogAction.REG, "get backup Mi regId :" + getRegId()));
        } else {
            MiPushClient.registerPush(context, miId, miKey);
        }
    }

    @Override
    public void unregister(Context context) {

    }

    @Override
    public boolean isSupport(Context context) {
        // Accepts every device, with no manufacturer tag or SDK check, unlike the OPPO and vivo
        // registrars.
        return true;
    }

    @Override
    public boolean checkVersion() {
        try {
            return BuildConfig.BUILD_VER.equals(IPushInfoManager.INSTANCE.getBuildVersion());
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void clickReport(Context context, Intent intent) {
        // Returns early when there are no extras or no "key_message" entry.
        BaseBundle bundle = intent.getExtras();
        if (bundle == null || bundle.get("key_message") == null)
            return;
        // Only a MiPushMessage payload is handled; other types are skipped without a report.
        if (bundle.get("key_message") instanceof MiPushMessage) {
            try {
                String msgId = ((MiPushMessage) bundle.get("key_message")).getExtra().get("msgid");
                // Null or empty IDs are not reported, and any exception while reading the extras
                // means the click simply goes unreported.
                if (msgId != null && !msgId.isEmpty())
                    IPushClient.reportClickEvent(context, msgId);
            } catch (Exception ex) {
            }
        }
    }

}
