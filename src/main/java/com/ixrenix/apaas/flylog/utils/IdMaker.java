/*
 * Makes two random ids and keeps them in the "flylog" preferences; each id is created the first
 * time it is read.
 */
package com.ixrenix.apaas.flylog.utils;

import com.ixrenix.apaas.flylog.utils.sphelper.SPHelper;

import java.util.UUID;

public class IdMaker {

    /**
     * 安装ID：版本变化时 FlyLog 会删除它，下次重新生成
     */
    public static synchronized String installId() {
        return kept("installId");
    }

    /**
     * 终端ID：生成后一直保留
     */
    public static synchronized String terminalId() {
        return kept("terminalId");
    }

    /**
     * An empty stored value counts as absent, so a new id is made from a random UUID through
     * MD5.make and saved. Because both callers are synchronized, two threads cannot create
     * different ids.
     */
    private static String kept(String key) {
        String id = SPHelper.getString("flylog", key, "");
        if (id.isEmpty()) {
            id = MD5.make(UUID.randomUUID().toString());
            SPHelper.putString("flylog", key, id);
        }
        return id;
    }

}
