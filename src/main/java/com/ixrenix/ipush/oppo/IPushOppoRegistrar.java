/*
 * Registers the device with OPPO's HeytapPushManager under the "OPPO" manufacturer tag. register
 * reads the app key and secret from manifest metadata and initializes the SDK. It then registers
 * with the IPushOppoService callback built in the constructor and asks for notification
 * permission. The registration ID arrives later through that callback, not from register itself.
 * checkVersion ties this module's BUILD_VER to the core's build version.
 */
package com.ixrenix.ipush.oppo;

import android.content.Context;

import com.heytap.msp.push.HeytapPushManager;
import com.ixrenix.ipush.core.IPushInfoManager;
import com.ixrenix.ipush.core.exp.IPushTracer;
import com.ixrenix.ipush.core.utils.StringUtil;
import com.ixrenix.ipush.manu.ManuRegistReceiver;

import java.util.Objects;

public class IPushOppoRegistrar extends ManuRegistReceiver {
    /**
     * One callback instance is reused for every register call; it forwards success or failure to
     * IPushManuHandler.
     */
    private IPushOppoService oppoCallback;

    public IPushOppoRegistrar() {
        this.oppoCallback = new IPushOppoService();
        ManuTag = "OPPO";
    }

    @Override
    public void register(Context context) throws Exception {
        String key = StringUtil.INSTANCE.getMetaData(context, "com.ixrenix.ipush.oppo_key");
        String secret = StringUtil.INSTANCE.getMetaData(context, "com.ixrenix.ipush.oppo_secret");
        try {
            HeytapPushManager.init(context, true);
            HeytapPushManager.register(context, key, secret, oppoCallback);
            HeytapPushManager.requestNotificationPermission();
        } catch (Exception e) {
            IPushTracer.d("OPPORegistrar", "regist get exception: " + e.getMessage());
            // The exception is logged and then rethrown, so the caller of register still sees the
            // failure.
            throw e;
        }
    }

    @Override
    public void unregister(Context context) {

    }

    @Override
    public boolean isSupport(Context context) {
        // The SDK is initialized here as well, so isSupportPush is queried on an initialized
        // manager even if register has not run.
        HeytapPushManager.init(context, true);
        return Objects.equals(getThizManu(), "OPPO") && HeytapPushManager.isSupportPush(context);
    }

    @Override
    public String getRegId() {
        return HeytapPushManager.getRegisterID();
    }

    @Override
    public boolean checkVersion() {
        try {
            return BuildConfig.BUILD_VER.equals(IPushInfoManager.INSTANCE.getBuildVersion());
        } catch (Exception ex) {
            return false;
        }
    }
}
