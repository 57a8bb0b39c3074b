/*
 * Registration step that obtains the device's push registration id and subscribes to its topics.
 * register first reads a saved id from the "ipush" shared preferences. If one exists, it goes
 * straight to subscribing and starting steps 4 and 5; otherwise it records the request as
 * GET_REG_ID on the processor and sends a type "1" request. onRegisterResponse finishes the same
 * path with the id from the server, or on error clears the id and saved data and restarts step 3
 * until the retry count reaches 3. All shared state lives in static PushConfig2 fields.
 */
package com.ixrenix.ipush.core.v4;

import android.content.Context;

import com.ixrenix.ipush.core.IPushProcessor;
import com.ixrenix.ipush.core.LogBuilder;
import com.ixrenix.ipush.core.data.ErrorCode;
import com.ixrenix.ipush.core.data.IPush4LogAction;
import com.ixrenix.ipush.core.data.RegOperation;
import com.ixrenix.ipush.core.exp.IPush4LogHandler;
import com.ixrenix.ipush.core.exp.IPushTracer;
import com.ixrenix.ipush.core.http.response.CommonResponse;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RegIdFetchTask extends RegistStep {


    public RegIdFetchTask(PushClient2 client, IPushProcessor processor) {
        super(client, processor);
    }

    @Override
    public int getStep() {
        return 3;
    }

    @Override
    public void register(Context context) throws Exception {
        IPushTracer.logClientAction(logTag, "获取xwregid", IPush4LogHandler.makeBizLog(logTag, IPush4LogAction.REG, "步骤4:开始获取IPush Reg ID"));
        List<RegistStep> steps = PushConfig2.regSteps;
        //优先使用本地保存的 reg id
        PushConfig2.xwRegId = context.getSharedPreferences("ipush", Context.MODE_PRIVATE).getString("xw_reg_id", "");
        if (PushConfig2.xwRegId == null || PushConfig2.xwRegId.isEmpty()) {
            Map<String, Object> params = new HashMap<>();
            params.put("appId", PushConfig2.appId);
            params.put("appKey", PushConfig2.appKey);
            params.put("pushPlatform", 1);
            params.put("deviceId", PushConfig2.deviceCode);
            params.put("sdkVersionCode", 50);
            params.put("pushChannel", PushConfig2.pushChannel);
            String requestId = UUID.randomUUID().toString();

            // The mapping from this request id to GET_REG_ID is stored before the request goes
            // out, so it already exists when a reply for that id is handled.
            processor.addRegistOper(requestId, RegOperation.GET_REG_ID);

            getClient().request(context, "1", new Gson().toJson(params), requestId);
        } else {
            IPushTracer.recordActionOut(logTag, IPush4LogHandler.makeBizLog(logTag, IPush4LogAction.REG, LogBuilder.start("步骤4:获取IPush reg ID成功(本地获取): ").append(PushConfig2.xwRegId).toString()),
                    true);
            onRegIdReady(context);
        }
    }

    /**
     * Subscribing must succeed before steps 4 and 5 start; an exception from subscribeTopics
     * propagates and neither step is started.
     */
    public final void onRegIdReady(Context context) throws Exception {
        subscribeTopics();
        PushConfig2.startStep(4, context);
        PushConfig2.startStep(5, context);
    }

    public final void subscribeTopics() throws Exception {
        // Topics are built from the current appId and xwRegId, so the id must be set first; e.g.
        // appId a1 and id r9 give ipush/mt/operation/a1/r9 and ipush/mt/msg/a1/r9.
        String userTopic = LogBuilder.start("ipush/mt/operation/")
                .append(PushConfig2.appId).append("/").append(PushConfig2.xwRegId).toString();
        String deviceTopic = LogBuilder.start("ipush/mt/msg/").append(PushConfig2.appId).append("/")
                .append(PushConfig2.xwRegId).toString();
        //订阅具体消息topic
        try {
            IPushTracer.sd(logTag, IPush4LogHandler.makeBizLog("IPushClient2", IPush4LogAction.REG, "等待用户 topic 订阅: " + userTopic));
            // Each of the first two subscriptions waits up to 5 * 1000 = 5000 ms. A timeout or
            // failure is logged and rethrown, so the message topic is not tried when the user
            // topic fails.
            getClient().subscribe(userTopic).waitForCompletion(5 * 1000L);
            IPushTracer.sd(logTag, IPush4LogHandler.makeBizLog("IPushClient2", IPush4LogAction.REG, "用户 topic 订阅成功: " + userTopic));
        } catch (Exception e) {
            IPushTracer.sd(logTag, IPush4LogHandler.makeBizLog("IPushClient2", IPush4LogAction.REG,
                    String.format("用户 topic 订阅失败: %s, %s", userTopic, e.getMessage())));
            throw e;
        }
        try {
            IPushTracer.sd(logTag, IPush4LogHandler.makeBizLog("IPushClient2", IPush4LogAction.REG, "等待消息 topic 订阅: " + deviceTopic));
            getClient().subscribe(deviceTopic).waitForCompletion(5 * 1000L);
            IPushTracer.sd(logTag, IPush4LogHandler.makeBizLog("IPushClient2", IPush4LogAction.REG, "消息 topic 订阅成功: " + deviceTopic));
        } catch (Exception e) {
            IPushTracer.sd(logTag, IPush4LogHandler.makeBizLog("IPushClient2", IPush4LogAction.REG,
                    String.format("等待 topic 失败: %s, %s", deviceTopic, e.getMessage() + "|" + e.getCause())));
            throw e;
        }

        String broadCastTopic = LogBuilder.start("ipush/mt/broadcast/").append(PushConfig2.appId).toString();
        try {
            // The broadcast subscription is not waited for, and any exception is only printed, so
            // it cannot stop registration.
            getClient().subscribe(broadCastTopic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRegisterResponse(Context context, String token, CommonResponse response) throws Exception {
        if (response.getStatus() == ErrorCode.SUCCESS.value) {
            // The data field is parsed as a JSON string; a null or empty result fails the step
            // with an exception.
            PushConfig2.xwRegId = new Gson().fromJson(response.getData(), String.class);
            if (PushConfig2.xwRegId == null || PushConfig2.xwRegId.isEmpty()) {
                IPushTracer.recordActionOut(logTag, IPush4LogHandler.makeBizLog(logTag, IPush4LogAction.REG, "步骤4:获取IPush reg ID 失败"), false);
                throw new Exception("获取IPush reg ID 失败");
            }
            IPushTracer.recordActionOut(logTag, IPush4LogHandler.makeBizLog(logTag, IPush4LogAction.REG, "步骤4:获取IPush reg ID成功(接口获取)"), true);
            subscribeTopics();
            PushConfig2.startStep(4, context);
            PushConfig2.startStep(5, context);
        } else {
            // Retries stop once the shared counter has reached 3. Starting from 0, three errors
            // raise it to 3 and each restarts step 3; the fourth error then throws the reply's
            // message. This method never resets the counter.
            if (PushConfig2.regRetryCount >= 3) {
                IPushTracer.recordActionOut(logTag, IPush4LogHandler.makeBizLog("IPushClient2", IPush4LogAction.REG
                        , "步骤4:获取IPush reg ID 失败,超过最大重试次数 3"), false);
                throw new Exception(response.getMsg());
            }
            PushConfig2.regRetryCount++;
            IPushTracer.recordActionOut(logTag, IPush4LogHandler.makeBizLog("IPushClient2", IPush4LogAction.REG
                    , LogBuilder.start("步骤4:获取IPush reg ID 失败,即将重试 ").append(PushConfig2.regRetryCount).toString()), false);
            try {
                // Topics are only unsubscribed while an id is still set; unsubscribe failures are
                // logged and do not stop the retry.
                if (PushConfig2.xwRegId != null && !PushConfig2.xwRegId.isEmpty()) {
                    String userTopic = "ipush/mt/operation/" + PushConfig2.appId + "/" + PushConfig2.xwRegId;
                    String deviceTopic = "ipush/mt/msg/" + PushConfig2.appId + "/" + PushConfig2.xwRegId;
                    String broadcastTopic = "ipush/mt/broadcast/" + PushConfig2.appId;
                    getClient().unsubscribe(new String[]{userTopic, deviceTopic, broadcastTopic});
                    PushConfig2.xwRegId = null;
                }
            } catch (Exception e) {
                IPushTracer.sd(logTag, LogBuilder.start("cleanRegIdCache unsubscibe topic failed: ").append(e.getMessage()).toString());
            }
            // clearData is called with 1 and 2 before step 3, the value getStep returns here, is
            // started again.
            PushConfig2.clearData(context, 1);
            PushConfig2.clearData(context, 2);
            PushConfig2.startStep(3, context);
        }
    }
}
