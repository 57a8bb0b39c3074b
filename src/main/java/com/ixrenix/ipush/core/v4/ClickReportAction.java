/*
 * Reports that a pushed message was clicked. process builds a JSON payload from the static
 * PushConfig2 settings and the message id, records the click locally, and sends it through the
 * weakly held PushClient2 only once registration is done. onResponse handles the server reply: on
 * success it removes the entry stored under the request id from the MSG_CACHE store, otherwise it
 * only logs the reply's message.
 */
package com.ixrenix.ipush.core.v4;

import android.content.Context;

import com.ixrenix.ipush.core.LogBuilder;
import com.ixrenix.ipush.core.data.ErrorCode;
import com.ixrenix.ipush.core.data.IPush4LogAction;
import com.ixrenix.ipush.core.exp.IPush4LogHandler;
import com.ixrenix.ipush.core.exp.IPushTracer;
import com.ixrenix.ipush.core.http.response.CommonResponse;
import com.ixrenix.ipush.core.utils.StringUtil;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ClickReportAction implements MsgHandler {

    public final String TAG = ClickReportAction.class.getSimpleName();

    /**
     * A weak reference does not keep the client reachable; process reads it with get() only on the
     * registered path.
     */
    public final WeakReference<PushClient2> clientRef;

    public ClickReportAction(PushClient2 client) {
        clientRef = new WeakReference<>(client);
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public void process(Context context, Object data) throws Exception {
        // data must be the message id as a String; any other type fails this cast with a
        // ClassCastException.
        String msgId = (String) data;
        Map<String, Object> params = new HashMap<>();
        params.put("appId", PushConfig2.appId);
        params.put("appKey", PushConfig2.appKey);
        params.put("xwRegId", PushConfig2.xwRegId);
        params.put("msgId", msgId);
        params.put("os", 1);
        // The random event id goes both to the local click report and, as the last argument, to
        // request, so the same id marks this click in both places.
        String eventId = UUID.randomUUID().toString();
        String clickReportPayload = new Gson().toJson(params);
        // Both reports run before the registered check, so a click is recorded even when no
        // request is sent.
        ClickEventReporter.reportClick(context, "5", eventId, msgId);
        PushConfig2.recordState(context, "REPORT_CLICK_EVENT", ErrorCode.SUCCESS.value, "", msgId);
        if (!PushConfig2.registered) {
            IPushTracer.d(TAG,
                    "IPUSH初始化前发送点击事件,点击事件id: " + eventId + " payload: " + clickReportPayload);
            return;
        }

        // The map is serialized again here; the earlier string is used only in the log line. A
        // non-null return is an error text and is only logged, not rethrown.
        String error = clientRef.get().request(context, "5", new Gson().toJson(params), eventId);
        if (error != null) {
            IPushTracer.sd(TAG, IPush4LogHandler.makeBizLog("IPushClient2", IPush4LogAction.REG,
                    String.format("处理消息：%s\n%s", "5", "failed:" + error)));
        }
    }

    @Override
    public void onResponse(Context context, String requestId, String type, CommonResponse response) throws Exception {
        if (response.getStatus() == ErrorCode.SUCCESS.value) {
            IPushTracer.sd(TAG, IPush4LogHandler.makeBizLog("IPushClient2", IPush4LogAction.REG,
                    String.format("处理消息：%s\n%s", type, "success")));
            IPushTracer.sd("MSG_CACHE", "cached msg: " + requestId + " has been send");
            // Only a success status drops the entry keyed by requestId from the MSG_CACHE store;
            // the failure branch leaves it in place.
            StringUtil.INSTANCE.remove(context, "MSG_CACHE", requestId);
        } else {
            IPushTracer.sd(TAG, IPush4LogHandler.makeBizLog("IPushClient2", IPush4LogAction.REG,
                    String.format("处理消息：%s\n%s", type, LogBuilder.start("failed:").append(response.getMsg()).toString())));
        }
    }
}
