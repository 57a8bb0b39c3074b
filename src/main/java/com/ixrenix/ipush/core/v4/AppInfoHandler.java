/*
 * Asks the server for app info over the own push channel and sends the reply either to a caller's
 * listener or into recorded state under "BOX_STRUCT". Both process and processWithListener set
 * userListener and then call syncAppInfo, and the reply later reaches onResponse, which reads that
 * same field. So the listener in place when a reply arrives decides where it goes. While
 * PushConfig2.registered is false nothing is sent and an error state is recorded instead.
 */
package com.ixrenix.ipush.core.v4;

import android.content.Context;

import com.ixrenix.ipush.core.IPushUserActionListener;
import com.ixrenix.ipush.core.data.ErrorCode;
import com.ixrenix.ipush.core.http.response.CommonResponse;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class AppInfoHandler implements MsgHandler<String> {

    /**
     * Held weakly so this handler does not keep the client alive; get() returns null once the
     * client has been collected.
     */
    public final WeakReference<PushClient2> clientRef;
    /**
     * Shared between the process calls and onResponse, so it holds whichever listener the latest
     * call set.
     */
    public IPushUserActionListener userListener;

    public AppInfoHandler(PushClient2 client) {
        this.clientRef = new WeakReference<>(client);
    }

    @Override
    public int getType() {
        return 7;
    }

    @Override
    public void process(Context context, String msg) throws Exception {
        // A plain call drops the listener of an earlier call, so its reply is recorded.
        userListener = null;
        syncAppInfo(context);
    }

    @Override
    public void processWithListener(Context context, String msg, IPushUserActionListener listener) throws Exception {
        // The listener stays set until a plain process call clears it.
        userListener = listener;
        syncAppInfo(context);
    }

    public void syncAppInfo(Context context) throws Exception {
        // 自研通道注册完成前不发送查询
        if (!PushConfig2.registered) {
            // The early return means no request is sent, and only an error with empty data and
            // this message is recorded.
            PushConfig2.recordState(context, "BOX_STRUCT", ErrorCode.ERROR.value, "", "IPUSH初始化完成前请勿发送消息");
            return;
        }
        HashMap <String, Object> map = new HashMap <>();
        map.put("appId", PushConfig2.appId);
        map.put("appKey", PushConfig2.appKey);
        map.put("xwRegId", PushConfig2.xwRegId);
        map.put("sdkVersionCode", 50);
        // Gson turns the map into a flat JSON object with the four keys; HashMap gives no fixed
        // key order.
        String req = new Gson().toJson(map);

        // 通过callback回传结果
        String err = clientRef.get().request(context, "9", req, null);

        // A non-null result means the send itself failed; a successful send records nothing here,
        // and its state is written later by onResponse.
        if (err != null) {
            PushConfig2.recordState(context, "BOX_STRUCT", ErrorCode.ERROR.value, "", err);
        }
    }

    @Override
    public void onResponse(Context context, String requestId, String type, CommonResponse resp) throws Exception {
        // With a listener set, the reply goes to the listener only and no "BOX_STRUCT" state is
        // recorded.
        if (userListener != null) {
            if (resp.getStatus() == ErrorCode.SUCCESS.value) {
                userListener.onSuccess(resp.getData());
            } else {
                userListener.failed(resp.getMsg());
            }
            return;
        }
        if (resp.getStatus() == ErrorCode.SUCCESS.value) {
            PushConfig2.recordState(context, "BOX_STRUCT", ErrorCode.SUCCESS.value, resp.getData(), "");
            return;
        }
        PushConfig2.recordState(context, "BOX_STRUCT", ErrorCode.ERROR.value, "", resp.getMsg());
    }
}
