/*
 * Requests the message history for a message-box category from the server and delivers the reply.
 * Both process entry points go through requestHistory, which needs completed registration and
 * sends a type "10" request through the weakly held PushClient2. onResponse routes the reply to
 * the listener stored by processWithListener when one is set. Otherwise it writes the data or
 * error through PushConfig2.recordState under HISTORY_MESSAGE.
 */
package com.ixrenix.ipush.core.v4;

import android.content.Context;

import com.ixrenix.ipush.core.IPushUserActionListener;
import com.ixrenix.ipush.core.data.ErrorCode;
import com.ixrenix.ipush.core.http.response.CommonResponse;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class HistoryMsgAction implements MsgHandler {

    public final WeakReference<PushClient2> clientRef;
    /**
     * One slot per instance: onResponse reads whatever value the most recent process call left
     * here.
     */
    public IPushUserActionListener listener;

    public HistoryMsgAction(PushClient2 client) {
        clientRef = new WeakReference<>(client);
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public void process(Context context, Object data) throws Exception {
        Map<String, String> params = (Map<String, String>) data;
        // A call without a listener drops the one of an earlier call, so its result is reported.
        this.listener = null;
        requestHistory(context, params);
    }

    @Override
    public void processWithListener(Context context, Object data, IPushUserActionListener listener) throws Exception {
        Map<String, String> params = (Map<String, String>) data;
        // The listener stays on the instance until a call through the two-argument handle.
        this.listener = listener;
        requestHistory(context, params);
    }

    public void requestHistory(Context context, Map<String, String> data) throws Exception {
        // Before registration no request is sent; the failure is recorded as HISTORY_MESSAGE
        // state, and any listener set for this call is not invoked.
        if (!PushConfig2.registered) {
            PushConfig2.recordState(context, "HISTORY_MESSAGE", ErrorCode.ERROR.value, "", "IPUSH初始化完成前请勿发送消息");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("appId", PushConfig2.appId);
        params.put("appKey", PushConfig2.appKey);
        params.put("xwRegId", PushConfig2.xwRegId);
        // A missing msgBoxCatCode is stored as null, which Gson's default settings leave out of
        // the JSON.
        params.put("msgBoxCatCode", data.get("msgBoxCatCode"));
        // customCode is sent only when present and non-empty; for example an empty string is left
        // out of the payload entirely.
        if (data.get("customCode") != null && !data.get("customCode").isEmpty()) {
            params.put("customCode", data.get("customCode"));
        }
        params.put("sdkVersionCode", 50);
        // No request id is passed here. A non-null return is an error text, recorded as
        // HISTORY_MESSAGE state instead of reaching the listener.
        String error = clientRef.get().request(context, "10", new Gson().toJson(params), null);
        if (error != null) {
            PushConfig2.recordState(context, "HISTORY_MESSAGE", ErrorCode.ERROR.value, "", error);
        }
    }

    @Override
    public void onResponse(Context context, String requestId, String type, CommonResponse response) throws Exception {
        if (listener != null) {
            if (response.getStatus() == ErrorCode.SUCCESS.value) {
                listener.onSuccess(response.getData());
            } else {
                listener.failed(response.getMsg());
            }
        } else {
            if (response.getStatus() == ErrorCode.SUCCESS.value) {
                PushConfig2.recordState(context, "HISTORY_MESSAGE", ErrorCode.SUCCESS.value, response.getData(), "");
            } else {
                PushConfig2.recordState(context, "HISTORY_MESSAGE", ErrorCode.ERROR.value, "", response.getMsg());
            }
        }
    }
}
