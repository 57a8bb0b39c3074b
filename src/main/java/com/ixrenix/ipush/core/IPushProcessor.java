package com.ixrenix.ipush.core;

import com.ixrenix.ipush.core.data.IPush4LogAction;
import com.ixrenix.ipush.core.data.RegOperation;
import com.ixrenix.ipush.core.exp.IPush4LogHandler;
import com.ixrenix.ipush.core.exp.IPushCommonException;
import com.ixrenix.ipush.core.exp.IPushServerException;
import com.ixrenix.ipush.core.exp.IPushTracer;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 保存注册状态与监听事件的处理类
 */
public class IPushProcessor {
    /**
     * Holds one pending operation per channel. Adding again for a channel replaces the earlier
     * one.
     */
    private final Map<String, RegOperation> registOperMap = new HashMap<>();
    private IPushEventListener listener = null;
    public String regId = null;
    public String xwId = null;

    /**
     * 获取listener
     * @return listener
     */
    public IPushEventListener getListener() {
        return this.listener;
    }

    /**
     * 设置监听事件
     * @param listener 监听事件类
     */
    public void setListener(IPushEventListener listener) {
        this.listener = listener;
    }

    /**
     * 添加注册容器中
     * @param channelName 渠道名称
     * @param operation 注册/反注册
     */
    public void addRegistOper(String channelName, RegOperation operation) {
        this.registOperMap.put(channelName, operation);
    }

    /**
     * 从注册/反注册容器中移除指定渠道的操作
     * @param channelName 渠道名称
     * @param operationId 注册/反注册
     * @return 被移除的操作，不匹配时返回null
     */
    public RegOperation removeRegist(String channelName, String operationId) {
        // Removes the entry only when operationId matches the stored one. A late result for a
        // replaced operation returns null and leaves the newer entry in place.
        RegOperation stored = this.registOperMap.get(channelName);
        if (!this.registOperMap.containsKey(channelName)) {
            return null;
        } else {
            return !Objects.equals(stored.operationId, operationId) ? null : this.registOperMap.remove(channelName);
        }
    }


    /**
     * 返回xwId
     * @return xwId
     */
    public String getXwId() {
        return this.xwId;
    }

    /**
     * 返回厂商注册id
     * @return 厂商注册id
     */
    public String getRegId() {
        return this.regId;
    }

    /**
     * 设置xwId
     * @param xwId xwId
     */
    public void setXwId(String xwId) {
        this.xwId = xwId;
    }

    /**
     * 设置厂商注册id
     * @param regId 厂商注册id
     */
    public void setRegId(String regId) {
        this.regId = regId;
    }

    /**
     * 确定xwId注册成功
     */
    public void confirmXwRegistSucceed() {
        // The listener is told only when xwId is non-empty.
        synchronized (this) {
            if (this.xwId != null && !this.xwId.isEmpty()) {
                if (this.listener != null) {
                    this.listener.onReceiveXwId(this.xwId);
                }
            }
        }
    }

    /**
     * 确定Manu注册成功
     * @param newRegId 新的Manu注册id
     */
    public void confirmManuRegistSucceed(String newRegId) {
        synchronized (this) {
            // isNewId is true when there was no previous id or the new id differs. So the listener
            // fires only on the first id or a changed id, and only once xwId is set.
            boolean isNewId = true;
            if (this.regId != null) {
                isNewId = !newRegId.equals(this.regId);
            }

            this.regId = newRegId;
            if (this.xwId != null && !this.xwId.isEmpty() && this.regId != null && !this.regId.isEmpty() && isNewId && this.listener != null) {
                this.listener.onRecvManuId(this.regId);
            }

        }
    }

    /**
     * 发生异常时的处理
     * @param e SDK异常类
     */
    public void onError(IPushCommonException e) {
        // Server errors are also traced. The listener gets the code and cause for every error
        // type.
        if (e instanceof IPushServerException) {
            IPushTracer.recordActionOut("RegistAction", IPush4LogHandler.makeBizLog("IPushClient2", IPush4LogAction.REG, "initAction Failed: " + e.exception.getMessage()), false);
        }
        if (this.listener != null) {
            this.listener.failedHandler(e.code, e.exception);
        }
    }

    /**
     * 释放此类所有监听操作
     */
    public void releaseListener() {
        // After this, errors and id confirmations are no longer reported until setListener is
        // called again.
        this.listener = null;
    }
}
