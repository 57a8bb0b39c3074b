package com.ixrenix.ipush.core.v4;

import android.content.Context;
import android.util.Pair;

import com.ixrenix.ipush.core.data.ErrorCode;
import com.ixrenix.ipush.core.data.IPush4LogAction;
import com.ixrenix.ipush.core.exp.IPush4LogHandler;
import com.ixrenix.ipush.core.exp.IPushTracer;
import com.ixrenix.ipush.core.http.response.CommonResponse;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Handles type 1. msg.first is the message type, and msg.second is true to subscribe or false to
 * unsubscribe.
 */
public class SubscribeHandler implements MsgHandler<Pair<String, Boolean>> {

    public final String logTag = SubscribeHandler.class.getSimpleName();
    public final WeakReference <PushClient2> clientRef;

    public SubscribeHandler(PushClient2 client) {
        this.clientRef = new WeakReference <>(client);
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public void process(Context context, Pair<String, Boolean> msg) throws Exception {

        HashMap <String, Object> map = new HashMap <>();
        map.put("appId", PushConfig2.appId);
        map.put("appKey", PushConfig2.appKey);
        map.put("xwRegId", PushConfig2.xwRegId);
        map.put("msgType", msg.first);
        // 1订阅, 0取消订阅
        map.put("operationType", msg.second ? 1 : 0);
        String req = new Gson().toJson(map);
        // The request is sent without a token, so the reply cannot be tied to one particular call.
        // The returned error is ignored, so a failed send records no SUBSCRIBE state. There is
        // also no registered check before sending.
        clientRef.get().request(context, "3", req, null);
    }

    @Override
    public void onResponse(Context context, String requestId, String type, CommonResponse resp) throws Exception {
        IPushTracer.sd(logTag, IPush4LogHandler.makeBizLog("IPushClient2", IPush4LogAction.REG, String.format("处理消息：%s", type)));
        // 记录状态
        if (resp.getStatus() == ErrorCode.SUCCESS.value) {
            PushConfig2.recordState(context, "SUBSCRIBE", ErrorCode.SUCCESS.value, "", "");
            return;
        }
        PushConfig2.recordState(context, "SUBSCRIBE", ErrorCode.ERROR.value, "", resp.getMsg());
    }
}
