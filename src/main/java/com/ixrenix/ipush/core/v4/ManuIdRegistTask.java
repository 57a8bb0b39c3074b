/*
 * Uploads the vendor-channel reg id to the server in the background and then tells the app's event
 * listener about the vendor id. doInBackground reads the reg id from the processor shared through
 * IPushManuHandler. It skips the upload when the type 2 cache check matches; otherwise it
 * registers a random token with SUBMIT_MANU_INFO and sends request "2" with StateInfo JSON. It
 * returns a Pair of a success flag and an exception, which onPostExecute passes to onRegistResult.
 * Success there means the cache matched or the request call returned without throwing; the
 * server's reply is matched through the token, not by this task.
 */
package com.ixrenix.ipush.core.v4;

import android.os.Build;
import android.util.Pair;

import com.ixrenix.ipush.core.IPushEventListener;
import com.ixrenix.ipush.core.IPushManuHandler;
import com.ixrenix.ipush.core.LogBuilder;
import com.ixrenix.ipush.core.biz.DeviceInfo;
import com.ixrenix.ipush.core.biz.StateInfo;
import com.ixrenix.ipush.core.data.IPush4LogAction;
import com.ixrenix.ipush.core.data.RegOperation;
import com.ixrenix.ipush.core.exp.IPush4LogHandler;
import com.ixrenix.ipush.core.exp.IPushCommonException;
import com.ixrenix.ipush.core.exp.IPushNetworkException;
import com.ixrenix.ipush.core.exp.IPushTracer;
import com.ixrenix.ipush.core.thread.BackgroundTask;
import com.ixrenix.ipush.core.utils.DeviceIdUtil;
import com.google.gson.Gson;
import com.ixrenix.ipush.manu.IPushManuException;

import java.util.Locale;
import java.util.UUID;

public class ManuIdRegistTask extends BackgroundTask {

    /**
     * The value given by the caller is the one reported to the listener, which is separate from
     * the reg id read in doInBackground.
     */
    public final String manuId;
    public final PushClientHolder owner;

    public ManuIdRegistTask(PushClientHolder owner, String manuId) {
        this.owner = owner;
        this.manuId = manuId;
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public Object doInBackground(Object[] args) {
        try {
            // Any exception from here on, including from the shared processor lookup, ends in the
            // catch block as an IPushNetworkException result.
            String manuRegId = IPushManuHandler.getInstance().manuProcessor.getRegId();
            if (manuRegId != null && !manuRegId.isEmpty()) {
                // On a cache match no request is sent, yet the result is still success, so the
                // listener is still notified.
                if (PushConfig2.checkRegIdCache(owner.client.appContext, manuRegId, 2)) {
                    IPushTracer.d("IPushClientImpl4", "步骤6:成功使用本地厂商Id");
                    return new Pair <>(true, null);
                }
                String did = PushConfig2.deviceCode;
                String osVersion = Build.VERSION.RELEASE;
                String brand = Build.BRAND.toLowerCase(Locale.ROOT);
                String model = Build.MODEL;
                String imei = DeviceIdUtil.getDeviceId();
                DeviceInfo deviceInfo = new DeviceInfo(1, did, osVersion, brand, model, imei);
                // Unlike the own-channel upload, this StateInfo carries the vendor reg id and the
                // configured push channel.
                StateInfo stateInfo = new StateInfo(PushConfig2.appId, PushConfig2.appKey, PushConfig2.xwRegId, manuRegId, PushConfig2.pushChannel, 0, 50, deviceInfo, false);
                String manuInfo = new Gson().toJson(stateInfo);
                String token = UUID.randomUUID().toString();
                // The token is registered before the request is sent, so a reply carrying it can
                // be matched to SUBMIT_MANU_INFO.
                owner.client.processor.addRegistOper(token, RegOperation.SUBMIT_MANU_INFO);
                // The string returned by request is not checked, so the result stays success once
                // the call returns without throwing.
                owner.client.pushClient.request(owner.client.appContext, "2", manuInfo, token);
                return new Pair(true, null);
            } else {
                // A null or empty reg id gives a failed result, and the listener is not called.
                return new Pair(false, new IPushManuException(new Exception("can't get channel reg id")));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Pair(false, new IPushNetworkException(e));
        }
    }

    @Override
    public void onPostExecute(Object args) {
        // The cast holds because every branch of doInBackground returns a Pair of Boolean and
        // IPushCommonException.
        onRegistResult((Pair <Boolean, IPushCommonException>) args);
    }

    public void onRegistResult(Pair <Boolean, IPushCommonException> args) {
        IPushTracer.d("IPushClientImpl4", IPush4LogHandler.makeBizLog("IPushClient2", IPush4LogAction.REG, LogBuilder.start("binding result: ").append(args.first).toString()));
        Boolean result = args.first;
        IPushCommonException exception = args.second;

        if (!result) {
            // Every false result from doInBackground carries an exception, so reading
            // exception.code is backed by that pairing.
            IPushTracer.recordActionOut("IPushClientImpl4", IPush4LogHandler.makeBizLog("IPushClient2", IPush4LogAction.REG, LogBuilder.start("步骤6:厂商渠道注册失败 ").append(exception.code).toString()), Boolean.FALSE);
        } else {
            IPushTracer.recordActionOut("IPushClientImpl4", IPush4LogHandler.makeBizLog("IPushClient2", IPush4LogAction.REG, LogBuilder.start("步骤6:厂商渠道注册成功 ").append(manuId).toString()), Boolean.TRUE);
            // The listener is read into a local now, and the lambda runs later on the thread of
            // owner.handler.
            IPushEventListener listener = owner.listener;
            owner.handler.post(() -> listener.onRecvManuId(manuId));
        }
    }
}
