/*
 * Stores pending click reports as JSON in a preferences file, keyed by request token, and reads
 * them back into a map. reportClick writes one entry under its token, and loadCache rebuilds every
 * entry. saveCache writes a map back through reportClick, so entries keep their token keys and a
 * token that already exists is overwritten.
 */
package com.ixrenix.ipush.core.v4;

import android.content.Context;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps click reports that are not yet confirmed by the server in the "MSG_CACHE" store, one entry a
 * request token, until the server's success answer removes them (ClickReportAction) or they are
 * sent again after registration (SelfChannelRegister).
 */
public class ClickEventReporter {

    public static void reportClick(Context context, String type, String token, String msgId) {
        // Locks on a string literal, which Java interns, so every writer in the process shares one
        // monitor.
        synchronized ("MSG_CACHE") {
            context.getSharedPreferences("MSG_CACHE", Context.MODE_PRIVATE).edit()
                    .putString(token, new Gson().toJson(new CachedMsg(type, msgId))).commit();
        }
    }

    public static Map<String, CachedMsg> loadCache(Context context) {
        Map<String, CachedMsg> cache = new HashMap<>();
        for (Map.Entry<String, ?> entry : context.getSharedPreferences("MSG_CACHE", Context.MODE_PRIVATE).getAll().entrySet()) {
            cache.put(entry.getKey(), new Gson().fromJson(String.valueOf(entry.getValue()), CachedMsg.class));
        }
        return cache;
    }

    public static void saveCache(Context context, Map<String, CachedMsg> cache) {
        for (Map.Entry<String, CachedMsg> entry : cache.entrySet()) {
            // The stored type comes back as extra, so a load followed by a save writes the same
            // JSON again.
            reportClick(context, entry.getValue().extra, entry.getKey(), entry.getValue().msgId);
        }
    }

    public static class CachedMsg {
        public final String extra;
        public final String msgId;

        public CachedMsg(String extra, String msgId) {
            this.extra = extra;
            this.msgId = msgId;
        }
    }

    public interface MsgCallback {
        void onCallback(String token, String extra, String msgId);
    }
}
