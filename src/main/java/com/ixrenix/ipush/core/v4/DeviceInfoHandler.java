/*
 * Sends a request for this device's mute setting for one message type and reports the server's
 * answer. process and processWithListener share one path. The listener is kept in a field that
 * onResponse reads later, when PushClient2 routes the answer to request type "8" here. Refusals
 * that happen before anything is sent, because the client is not yet registered or because request
 * returned an error, also go through onResponse, so callers always see a single outcome path.
 */
package com.ixrenix.ipush.core.v4;

import android.content.Context;
import android.util.Pair;

import com.ixrenix.ipush.core.IPushUserActionListener;
import com.ixrenix.ipush.core.data.ErrorCode;
import com.ixrenix.ipush.core.http.response.CommonResponse;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Handles type 6, this device's receive status of a message type (request "8"): msg.first is the
 * message type, msg.second whether it is muted. The answer goes to the listener if one was given,
 * else it is recorded as SUBSCRIBE_STATUS.
 */
public class DeviceInfoHandler implements MsgHandler<Pair<String, Boolean>> {

    public final WeakReference<PushClient2> clientRef;
    public IPushUserActionListener userListener;

    public DeviceInfoHandler(PushClient2 client) {
        this.clientRef = new WeakReference<>(client);
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public void process(Context context, Pair<String, Boolean> msg) throws Exception {
        processWithListener(context, msg, null);
    }

    @Override
    public void processWithListener(Context context, Pair<String, Boolean> msg, IPushUserActionListener listener) throws Exception {
        // The listener is stored first so that even the early failures below reach this call's
        // listener. A later call replaces it, and the null that process passes makes answers fall
        // back to recordState.
        userListener = listener;
        if (!PushConfig2.registered) {
            onResponse(context, null, "8", error("IPUSH初始化完成前请勿发送消息"));
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("appId", PushConfig2.appId);
        map.put("appKey", PushConfig2.appKey);
        map.put("xwRegId", PushConfig2.xwRegId);
        map.put("msgType", msg.first);
        map.put("mute", msg.second);
        // A null token lets PushClient2 pick a random one, since no registration step waits for
        // this answer.
        String err = clientRef.get().request(context, "8", new Gson().toJson(map), null);
        if (err != null) {
            onResponse(context, null, "8", error(err));
        }
    }

    private static CommonResponse error(String msg) {
        CommonResponse resp = new CommonResponse();
        resp.setStatus(ErrorCode.ERROR.value);
        resp.setMsg(msg);
        return resp;
    }

    @Override
    public void onResponse(Context context, String requestId, String type, CommonResponse resp) throws Exception {
        // Any status other than SUCCESS counts as a failure, including the ERROR responses built
        // locally by error().
        boolean success = resp.getStatus() == ErrorCode.SUCCESS.value;
        if (userListener != null) {
            if (success) {
                userListener.onSuccess(resp.getData());
            } else {
                userListener.failed(resp.getMsg());
            }
            return;
        }
        PushConfig2.recordState(context, "SUBSCRIBE_STATUS", success ? ErrorCode.SUCCESS.value : ErrorCode.ERROR.value,
                success ? resp.getData() : "", success ? "" : resp.getMsg());
    }
}
