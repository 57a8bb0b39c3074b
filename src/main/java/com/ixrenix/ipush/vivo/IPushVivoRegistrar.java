/*
 * Registers with the vivo PushClient under the "VIVO" manufacturer tag. register initializes the
 * client with the privacy statement accepted and turns push on. Only when the turn-on callback
 * reports state 0 does it request the regId. A regId from onSuccess goes to
 * IPushManuHandler.confirmManuId. A non-zero state or an onFail code goes to onError as an
 * IPushManuException. register returns before these callbacks run, so callers learn the outcome
 * only through IPushManuHandler.
 */
package com.ixrenix.ipush.vivo;

import android.content.Context;

import com.vivo.push.PushClient;
import com.vivo.push.PushConfig;
import com.vivo.push.listener.IPushQueryActionListener;
import com.ixrenix.ipush.core.IPushInfoManager;
import com.ixrenix.ipush.core.IPushManuHandler;
import com.ixrenix.ipush.core.data.IPush4LogAction;
import com.ixrenix.ipush.core.exp.IPush4LogHandler;
import com.ixrenix.ipush.core.exp.IPushTracer;
import com.ixrenix.ipush.manu.IPushManuException;
import com.ixrenix.ipush.manu.ManuRegistReceiver;

import java.util.Objects;

public class IPushVivoRegistrar extends ManuRegistReceiver {

    static final String TAG = IPushVivoRegistrar.class.getSimpleName();

    public IPushVivoRegistrar() {
        ManuTag = "VIVO";
    }

    @Override
    public void register(Context context) throws Exception {
        IPushTracer.d(TAG, IPush4LogHandler.makeChannelLog("IPushVivoRegistrar", IPush4LogAction.REG, "init vivo push"));
        // The privacy agreement is set on the config before initialize, because the client takes
        // it from the built PushConfig.
        PushConfig pushConfig = new PushConfig.Builder().agreePrivacyStatement(true).build();
        PushClient.getInstance(context).initialize(pushConfig);
        // The regId query is nested inside this callback, so it is requested only after push has
        // been turned on successfully.
        PushClient.getInstance(context).turnOnPush(state -> {
            if (state == 0) {
                PushClient.getInstance(context).getRegId(new IPushQueryActionListener() {
                    @Override
                    public void onFail(Integer errCode) {
                        IPushTracer.d(TAG, IPush4LogHandler.makeChannelLog("IPushVivoRegistrar", IPush4LogAction.REG, "vivo channel init failed code" + errCode));
                        // The message is only the code as text; a null errCode produces the string
                        // "null".
                        IPushManuHandler.getInstance().onError(new IPushManuException(new Exception(errCode + "")));
                    }

                    @Override
                    public void onSuccess(String regId) {
                        IPushTracer.d(TAG, IPush4LogHandler.makeChannelLog("IPushVivoRegistrar", IPush4LogAction.REG, "vivo channel init succeed"));
                        IPushManuHandler.getInstance().confirmManuId(regId);
                    }
                });
            } else {
                IPushTracer.d(TAG, IPush4LogHandler.makeChannelLog("IPushVivoRegistrar", IPush4LogAction.REG, "vivo channel init failed " + state));
                // The non-zero turn-on state becomes the exception message, for example state 101
                // gives "101".
                IPushManuHandler.getInstance().onError(new IPushManuException(new Exception(state + "")));
            }
        });
    }

    @Override
    public void unregister(Context context) {

    }

    @Override
    public boolean isSupport(Context context) {
        // The tag check comes first, so the SDK support query runs only when the manufacturer is
        // "VIVO".
        return Objects.equals(getThizManu(), "VIVO") && PushClient.getInstance(context).isSupport();
    }

    @Override
    public boolean checkVersion() {
        try {
            // The versions must match exactly; any exception from the core lookup counts as
            // unsupported.
            return BuildConfig.BUILD_VER.equals(IPushInfoManager.INSTANCE.getBuildVersion());
        } catch (Exception ex) {
            return false;
        }
    }
}
