/*
 * Registration step 4, for the own push channel. register uploads device and state info only when
 * the type 1 reg id cache does not match. It then marks the client registered and replays cached
 * message acknowledgements right away, without waiting for the server's answer. onRegisterResponse
 * either saves the id and finishes step 1, or counts a retry and clears the registered flag. It
 * then restarts from step 3 after a full reset for an ERROR status, and from step 4 for any other
 * failure. resendCachedMsgs moves cached messages to fresh tokens and sends each one as request
 * "5" through sendMsgAck.
 */
package com.ixrenix.ipush.core.v4;

import android.content.Context;
import android.os.Build;

import com.ixrenix.ipush.core.IPushProcessor;
import com.ixrenix.ipush.core.LogBuilder;
import com.ixrenix.ipush.core.biz.DeviceInfo;
import com.ixrenix.ipush.core.biz.StateInfo;
import com.ixrenix.ipush.core.data.ErrorCode;
import com.ixrenix.ipush.core.data.IPush4LogAction;
import com.ixrenix.ipush.core.data.RegOperation;
import com.ixrenix.ipush.core.exp.IPush4LogHandler;
import com.ixrenix.ipush.core.exp.IPushTracer;
import com.ixrenix.ipush.core.http.response.CommonResponse;
import com.ixrenix.ipush.core.utils.DeviceIdUtil;
import com.ixrenix.ipush.core.utils.StringUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class SelfChannelRegister extends RegistStep {

    public SelfChannelRegister(PushClient2 client, IPushProcessor processor) {
        super(client, processor);
    }

    @Override
    public void register(Context context) throws Exception {
        IPushTracer.logClientAction(logTag, "注册自研通道", IPush4LogHandler.makeBizLog(logTag, IPush4LogAction.REG, "步骤5:开始注册自研渠道"));
        processor.setXwId(PushConfig2.xwRegId);

        // A cache match skips the upload, but the code below still marks registration done.
        if (!PushConfig2.checkRegIdCache(context, PushConfig2.xwRegId, 1)) {
            String did = PushConfig2.deviceCode;
            String osVersion = Build.VERSION.RELEASE;
            String brand = Build.BRAND.toLowerCase(Locale.ROOT);
            String model = Build.MODEL;
            String imei = DeviceIdUtil.getDeviceId();
            DeviceInfo deviceInfo = new DeviceInfo(1, did, osVersion, brand, model, imei);

            // The own channel sends an empty vendor id and the fixed channel name "IXRENIX".
            StateInfo stateInfo = new StateInfo(PushConfig2.appId, PushConfig2.appKey, PushConfig2.xwRegId, "", "IXRENIX", 2, 50, deviceInfo, false);
            String resource = new Gson().toJson(stateInfo);
            String token = UUID.randomUUID().toString();
            processor.addRegistOper(token, RegOperation.SUBMIT_INFO);
            getClient().request(context, "2", resource, token);
        }
        // Set before any reply arrives; a failed reply turns it back to false in
        // onRegisterResponse, and AppInfoHandler checks it before sending.
        PushConfig2.registered = true;
        processor.confirmXwRegistSucceed();
        resendCachedMsgs(context);
    }

    public final void resendCachedMsgs(Context context) {
        final ClickEventReporter.MsgCallback callback = (token, extra, msgId) -> {
            sendMsgAck(context, token, extra, msgId);
        };
        HashMap <String, ClickEventReporter.CachedMsg> map = new HashMap <>();
        // String literals are interned, so any code locking on "MSG_CACHE" shares this one
        // monitor.
        synchronized ("MSG_CACHE") {
            try {
                Map <String, ClickEventReporter.CachedMsg> cachedMsgs = ClickEventReporter.loadCache(context);
                // Old tokens are removed from storage first, then saveCache stores the entries
                // again under new tokens. If an exception is printed partway, the entries already
                // copied into map still get acks sent below.
                StringUtil.INSTANCE.removeAll(context, "MSG_CACHE", new ArrayList <>(cachedMsgs.keySet()));
                for (String cachedToken : cachedMsgs.keySet()) {
                    // Each message gets a new random token; for example, two cached entries under
                    // A and B become two new UUID keys with the same extra and msgId.
                    String newToken = UUID.randomUUID().toString();
                    IPushTracer.sd("MSG_CACHE", "swap cached msg id " + cachedToken + " to new: " + newToken);
                    map.put(newToken, new ClickEventReporter.CachedMsg(cachedMsgs.get(cachedToken).extra, cachedMsgs.get(cachedToken).msgId));
                }
                ClickEventReporter.saveCache(context, map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Acks are sent after the synchronized block, so the network requests do not hold the
        // monitor.
        for (String token : map.keySet()) {
            callback.onCallback(token, map.get(token).extra, map.get(token).msgId);
        }
    }

    @Override
    public void onRegisterResponse(Context context, String token, CommonResponse resp) throws Exception {
        if (resp.getStatus() == ErrorCode.SUCCESS.value) {
            IPushTracer.recordActionOut(logTag, IPush4LogHandler.makeBizLog(logTag, IPush4LogAction.REG, "步骤5:注册自研渠道成功,retryTimes 清零"), Boolean.TRUE);
            // Resetting the shared counter gives any later failure a fresh set of three retries.
            PushConfig2.retryTimes = 0;
            PushConfig2.saveRegId(context, 1, PushConfig2.xwRegId);
            PushConfig2.finishStep(context, 1);
            return;
        }
        String errMsg = resp.getMsg() != null ? resp.getMsg() : "注册自研通道失败,无法初始化";
        // 注册失败，再次尝试
        if (PushConfig2.retryTimes >= 3) {
            PushConfig2.registered = false;
            IPushTracer.recordActionOut(logTag, IPush4LogHandler.makeBizLog("IPushClient2", IPush4LogAction.REG, "步骤5:注册自研渠道失败，超过最大重试次数 3 | " + errMsg), Boolean.FALSE);
            throw new Exception(errMsg);
        } else {
            PushConfig2.registered = false;
            PushConfig2.retryTimes++;
            IPushTracer.recordActionOut(logTag, IPush4LogHandler.makeBizLog("IPushClient2", IPush4LogAction.REG, LogBuilder.start("步骤5:注册自研渠道失败，准备重试 ").append(PushConfig2.retryTimes).append(" | ").append(errMsg).toString()), Boolean.FALSE);
        }
        // An ERROR status drops all registration data and restarts from step 3; any other failed
        // status retries from step 4.
        if (resp.getStatus() == ErrorCode.ERROR.value) {
            try {
                String xwRegId = PushConfig2.xwRegId;
                if (xwRegId != null && !xwRegId.isEmpty()) {
                    // These are the operation and message topics for this app and reg id, and the
                    // app-wide broadcast topic.
                    String[] topics = new String[]{"ipush/mt/operation/" + PushConfig2.appId + "/" + PushConfig2.xwRegId, "ipush/mt/msg/" + PushConfig2.appId + "/" + PushConfig2.xwRegId, "ipush/mt/broadcast/" + PushConfig2.appId};
                    getClient().unsubscribe(topics);
                    // Cleared only after unsubscribe returns; if it throws, the id stays and only
                    // the log below runs.
                    PushConfig2.xwRegId = null;
                }
            } catch (Exception e) {
                IPushTracer.sd(logTag, LogBuilder.start("cleanRegIdCache unsubscibe topic failed: ").append(e.getMessage()).toString());
            }
            // Both own-channel (1) and vendor (2) data are cleared before restarting, so step 3
            // begins from a clean state.
            PushConfig2.clearData(context, 1);
            PushConfig2.clearData(context, 2);
            PushConfig2.startStep(3, context);
        } else {
            PushConfig2.startStep(4, context);
        }
    }

    @Override
    public int getStep() {
        return 4;
    }

    private void sendMsgAck(Context context, String token, String extra, String msgId) {
        HashMap <String, Object> map = new HashMap <>();
        map.put("appId", PushConfig2.appId);
        map.put("appKey", PushConfig2.appKey);
        map.put("xwRegId", PushConfig2.xwRegId);
        map.put("msgId", msgId);
        map.put("os", 1);
        String req = new Gson().toJson(map);
        // The token is the fresh one from resendCachedMsgs; a failed send is only logged.
        String err = getClient().request(context, "5", req, token);
        if (err != null) {
            IPushTracer.sd(logTag, IPush4LogHandler.makeBizLog("IPushClient2", IPush4LogAction.REG, String.format("处理消息：%s\n%s", "5", "failed:" + err)));
        }
    }
}
