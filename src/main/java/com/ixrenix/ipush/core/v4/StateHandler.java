/*
 * Sends one alias request and reports its outcome as a command-result broadcast. The alias is kept
 * in a field so that onResponse, called later when PushClient2 routes the answer for this request
 * type, can include it in the broadcast. Subclasses such as ActionHandler use the protected
 * constructor to change only the type, command and request codes.
 */
package com.ixrenix.ipush.core.v4;

import android.content.Context;

import com.ixrenix.ipush.core.data.ErrorCode;
import com.ixrenix.ipush.core.http.response.CommonResponse;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Handles type 3, binding an alias to this reg id (request "6"). The server's answer is recorded as
 * the BIND_ALIAS command result, with the alias as its extra.
 */
public class StateHandler implements MsgHandler<String> {

    public final WeakReference<PushClient2> clientRef;
    public final int type;
    public final String command;
    public final String requestType;
    /**
     * Holds the alias from the latest process call; onResponse reports whichever alias is held
     * when the answer arrives.
     */
    public String alias = "";

    public StateHandler(PushClient2 client) {
        this(client, 3, "BIND_ALIAS", "6");
    }

    protected StateHandler(PushClient2 client, int type, String command, String requestType) {
        this.clientRef = new WeakReference<>(client);
        this.type = type;
        this.command = command;
        this.requestType = requestType;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void process(Context context, String msg) throws Exception {
        // Saved before the registration check so that even the refusal below reports this alias.
        alias = msg;
        if (!PushConfig2.registered) {
            PushConfig2.recordState(context, command, ErrorCode.ERROR.value, alias, "IPUSH初始化完成前请勿发送消息");
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("appId", PushConfig2.appId);
        map.put("appKey", PushConfig2.appKey);
        map.put("xwRegId", PushConfig2.xwRegId);
        map.put("alias", msg);
        String err = clientRef.get().request(context, requestType, new Gson().toJson(map), null);
        if (err != null) {
            PushConfig2.recordState(context, command, ErrorCode.ERROR.value, alias, err);
        }
    }

    @Override
    public void onResponse(Context context, String requestId, String type, CommonResponse resp) throws Exception {
        if (resp.getStatus() == ErrorCode.SUCCESS.value) {
            PushConfig2.recordState(context, command, ErrorCode.SUCCESS.value, alias, "");
            return;
        }
        PushConfig2.recordState(context, command, ErrorCode.ERROR.value, alias, resp.getMsg());
    }
}
