/*
 * Contract for message handlers: getType names the message type a handler takes, and process
 * handles an incoming message. The three default methods do nothing, so an implementation
 * overrides only the listener, response or acknowledgement paths it uses.
 */
package com.ixrenix.ipush.core.v4;

import android.content.Context;

import com.ixrenix.ipush.core.IPushUserActionListener;
import com.ixrenix.ipush.core.http.response.CommonResponse;

public interface MsgHandler<T> {

    /**
     * 支持的消息类型
     */
    int getType();

    /**
     * 处理incoming的消息
     *
     * @param msg：用户消息对象
     */
    void process(Context context, T msg) throws Exception;

    /**
     * 处理incoming的消息
     *
     * @param msg：用户消息对象
     */
    default void processWithListener(Context context, T msg, IPushUserActionListener listener) throws Exception {
    }

    /**
     * 处理outgoing的消息处理的返回
     *
     * @param requestId：发送消息时方便识别消息对应的长指令用
     */
    default void onResponse(Context context, String requestId, String type, CommonResponse resp) throws Exception {
    }

    /**
     * No-op unless overridden; called for message acknowledgements with id, code and content.
     */
    default void handleMsgAck(Context context, String msgId, String code, String content) throws Exception {
    }
}
