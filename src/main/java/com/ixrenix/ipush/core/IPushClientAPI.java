/*
 * Lists what the push client offers: setup and teardown, topic and alias membership, message-box
 * queries answered through IPushUserActionListener, channel and badge settings, and click
 * reporting. setTimeout returns an IPushClientAPI, so calls can be chained on it.
 */
package com.ixrenix.ipush.core;

import android.content.Context;
import android.content.Intent;

/**
 * What the push client offers; IPushClient forwards its static calls to the one implementation.
 */
public interface IPushClientAPI {

    void init(Context context, String serverUrl, IPushEventListener listener);

    void release(Context context);

    void resetSDK(Context context);

    void subscribeTopic(String topic);

    void unsubscribeTopic(String topic);

    void bindAlias(Context context, String alias);

    void unbindAlias(Context context, String alias);

    void getHistoryMsg(Context context, String msgBoxCatCode, IPushUserActionListener listener);

    /**
     * This overload also passes customCode to narrow the history query.
     */
    void getHistoryMsg(Context context, String msgBoxCatCode, String customCode, IPushUserActionListener listener);

    void changeSubscribeStatus(Context context, String msgType, boolean subscribe, IPushUserActionListener listener);

    void getBoxStruct(Context context, IPushUserActionListener listener);

    String getCurrentChannel();

    String getChannelRegId(Context context);

    void setBadge(Context context, int count);

    void setBadgeEnable(Context context, boolean enable);

    IPushClientAPI setTimeout(int timeout);

    void reportClickEvent(Context context, String msgId);

    /**
     * Takes the click intent itself, the way IPushInnerReceiver passes it, instead of a message
     * id.
     */
    void reportClickEvent(Context context, Intent data);
}
