/*
 * Records a server command for the app, then acknowledges it to the server. PushClient2 routes the
 * answer to the acknowledgement back here by request type "4", and onResponse only logs its
 * status. process is empty, and all the work goes through handleMsgAck.
 */
package com.ixrenix.ipush.core.v4;

import android.content.Context;

import com.ixrenix.ipush.core.data.ErrorCode;
import com.ixrenix.ipush.core.exp.IPushTracer;
import com.ixrenix.ipush.core.http.response.CommonResponse;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Handles type 8, a command the server sent on the operation topic: it is recorded as a
 * SERVER_COMMAND result (extra the command's content, reason its code) and acknowledged to the
 * server (request "4").
 */
public class RegOperRecorder implements MsgHandler<String> {

    public final WeakReference<PushClient2> clientRef;

    public RegOperRecorder(PushClient2 client) {
        this.clientRef = new WeakReference<>(client);
    }

    @Override
    public int getType() {
        return 8;
    }

    @Override
    public void process(Context context, String msg) throws Exception {
    }

    @Override
    public void handleMsgAck(Context context, String msgId, String code, String content) throws Exception {
        // The result is recorded before the acknowledgement is sent, so the app hears of the
        // command even when the request cannot be sent.
        PushConfig2.recordState(context, "SERVER_COMMAND", ErrorCode.SUCCESS.value, content, code);
        HashMap<String, Object> map = new HashMap<>();
        map.put("appId", PushConfig2.appId);
        map.put("appKey", PushConfig2.appKey);
        map.put("xwRegId", PushConfig2.xwRegId);
        map.put("msgId", msgId);
        map.put("code", code);
        // The command's msgId doubles as the wire token, so the requestId that onResponse logs is
        // that msgId.
        clientRef.get().request(context, "4", new Gson().toJson(map), msgId);
    }

    @Override
    public void onResponse(Context context, String requestId, String type, CommonResponse resp) throws Exception {
        IPushTracer.sd("RegOperRecorder", "command " + requestId + " ack: " + resp.getStatus());
    }
}
