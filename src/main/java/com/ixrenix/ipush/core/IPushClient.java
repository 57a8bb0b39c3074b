/*
 * Static facade that forwards each call to the single IPushClientAPI held by ClientHolder. Most
 * methods pass their arguments unchanged to a method on the client that often has a different
 * name: scribeTopic goes to subscribeTopic, requestHistoryMsg to getHistoryMsg, subMsgType to
 * changeSubscribeStatus and requestBoxStruct to getBoxStruct. setBadge bypasses the client and
 * calls BadgeUtil directly, so it only has an effect once badges are enabled and BadgeUtil has
 * been initialised.
 */
package com.ixrenix.ipush.core;

import android.content.Context;
import android.content.Intent;

import com.ixrenix.extension.BadgeUtil;

/**
 * 调用此类的方法可以实现功能的开通关闭
 */

public class IPushClient {

    /**
     * Every static call goes to the one IPushClientV4Impl. ClientHolder is initialised on the
     * first such call.
     */
    private static IPushClientAPI getClient() {
        return ClientHolder.client;
    }

    public static void init(Context context, String env, IPushEventListener listener) {
        getClient().init(context, env, listener);
    }

    public static void release(Context context) {
        getClient().release(context);
    }

    public static void resetSDK(Context context) {
        getClient().resetSDK(context);
    }

    /**
     * 订阅主题
     *
     * @param topic 主题
     */
    @Deprecated
    public static void scribeTopic(String topic) {
        getClient().subscribeTopic(topic);
    }

    @Deprecated
    public static void unsubscribeTopic(String topic) {
        getClient().unsubscribeTopic(topic);
    }

    public static void requestHistoryMsg(Context context, String msgBoxCatCode, IPushUserActionListener listener) {
        getClient().getHistoryMsg(context, msgBoxCatCode, listener);
    }

    public static void subMsgType(Context context, String msgType, boolean subscribe, IPushUserActionListener listener) {
        getClient().changeSubscribeStatus(context, msgType, subscribe, listener);
    }

    /**
     * 设置普通消息通知Badge数量,此角标功能部分厂商无法支持
     *
     * @param context 需要上下文进行应用设置
     * @param count   角标数量
     */
    public static void setBadge(Context context, int count) {
        // This goes straight to BadgeUtil, so it does nothing while BadgeUtil.badgeEnable is
        // false, and only the VIVO and HUAWEI badge types react to it.
        BadgeUtil.setBadgeCount(context, count);
    }

    /**
     * 请求BoxStruct
     *
     * @param context  应用上下文
     * @param listener 结果回调
     */
    public static void requestBoxStruct(Context context, IPushUserActionListener listener) {
        getClient().getBoxStruct(context, listener);
    }

    public static void bindAlias(Context context, String alias) {
        getClient().bindAlias(context, alias);
    }

    public static void unbindAlias(Context context, String alias) {
        getClient().unbindAlias(context, alias);
    }

    public static void requestHistoryMsg(Context context, String msgBoxCatCode, String alias, IPushUserActionListener listener) {
        getClient().getHistoryMsg(context, msgBoxCatCode, alias, listener);
    }

    public static void setBadgeEnable(Context context, boolean enable) {
        getClient().setBadgeEnable(context, enable);
    }

    /**
     * Unlike the other forwarders, this returns the IPushClientAPI value from the client's
     * setTimeout instead of void.
     */
    public static IPushClientAPI setTimeout(int timeout) {
        return getClient().setTimeout(timeout);
    }

    @Deprecated
    public static void reportClickEvent(Context context, String msgId) {
        getClient().reportClickEvent(context, msgId);
    }

    public static void reportClickEvent(Context context, Intent intent) {
        getClient().reportClickEvent(context, intent);
    }

    public static String getCurrentChannel() {
        return getClient().getCurrentChannel();
    }

    public static String getChannelRegId(Context context) {
        return getClient().getChannelRegId(context);
    }

    /**
     * The JVM runs this holder's static initialiser only once, even when the first calls come from
     * several threads, so a single client instance is created.
     */
    public static class ClientHolder {
        public static final IPushClientAPI client = new com.ixrenix.ipush.core.v4.IPushClientV4Impl();
    }
}
