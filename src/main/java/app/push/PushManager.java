/*
 * Wraps the IPush client in a process-wide singleton obtained through Companion.getInstance.
 * configure stores the credentials and bridge address and then calls startPush, which sets login
 * auth, initialises the client and records the xwId the client reports. dispatchMessage turns a
 * String, JSONObject or Map into JSON text, reports a click when a message id is found, and then
 * forwards the text to the PushEventStreamHandler. Events reach Flutter only after setEventSink
 * has been called; until then messages are dropped after the click report.
 */
package app.push;

import android.content.Context;

import com.ixrenix.ipush.core.IPushClient;
import com.ixrenix.ipush.core.IPushEventListener;
import com.ixrenix.ipush.core.IPushUserAuth;
import com.ixrenix.ipush.core.exp.IPushTracer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 说明:IPush 推送客户端的封装
 */

public final class PushManager extends PushManagerBase {
    public static final String TAG = "Push_" + "IPushManager";
    public final Context context;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to threads that skip the synchronized block.
     */
    public static volatile PushManager instance;

    public String bridgeAddress;
    public String appId;
    public String appKey;
    public String appSecret;
    public PushEventStreamHandler eventSink;

    /**
     * Set from the client's onReceiveXwId callback, so it stays null until the client delivers an
     * id.
     */
    public String xwId;

    public PushManager(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void bindAlias(String alias) {
        try{
            // A null or empty alias is skipped, and client errors are printed rather than thrown
            // to the caller.
            if(alias != null && !alias.isEmpty()){
                IPushClient.bindAlias(context, alias);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void startPush(boolean loginAuthResult) {
        try {
            IPushUserAuth.setAuth(context, loginAuthResult);

            IPushTracer.getLocalLogId(context);

            // Falls back to the built-in bridge when configure was never called or was given a
            // null address.
            String bridgeUrl = this.bridgeAddress != null ? this.bridgeAddress : "smqtt.push.example:21883";
            IPushClient.init(context, bridgeUrl, new IPushEventListener() {

                @Override
                public void failedHandler(int code, Exception e) {
                }

                @Override
                public void onReceiveXwId(String xwId) {
                    PushManager.this.xwId = xwId;
                }

                @Override
                public void onRecvManuId(String manuId) {
                    IPushEventListener.super.onRecvManuId(manuId);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void reportClick(String msgId) {
        try {
            if (msgId != null && !msgId.isEmpty()) {
                IPushClient.reportClickEvent(context, msgId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public static final Companion Companion = new Companion();

    public static final class Companion {
        // Double-checked lazy creation of the shared instance
        public final PushManager getInstance(Context context) {
            PushManager pushManager = PushManager.instance;
            if (pushManager == null) {
                synchronized (this) {
                    pushManager = PushManager.instance;
                    if (pushManager == null) {
                        // The application context is stored so the singleton does not hold an
                        // Activity; later calls ignore their context argument and return the first
                        // instance.
                        pushManager = new PushManager(context.getApplicationContext());
                        PushManager.instance = pushManager;
                    }
                }
            }
            return pushManager;
        }

    }

    public final void configure(String appId, String appKey, String appSecret, String bridgeAddress) {
        this.appId = appId;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.bridgeAddress = bridgeAddress;
        // Starts the client right away with auth set to true, so each configure call runs
        // startPush again with the new bridge address.
        startPush(true);
    }

    public final void sendCustomMessage(Map<String, ? extends Object> data) {
        if (data != null) {
            // Copying into a LinkedHashMap keeps the caller's map unchanged and preserves key
            // order before the flag is added; a null map sends nothing.
            Map<String, Object> messageData = new LinkedHashMap<>(data);
            messageData.put("isCustomMessage", true);
            dispatchMessage(messageData);
        }

    }

    public final void dispatchMessage(Object message) {
        try {
            String jsonString;
            if (message instanceof String) {
                jsonString = (String) message;
            } else if (message instanceof JSONObject) {
                jsonString = message.toString();
            } else if (message instanceof Map) {
                jsonString = new JSONObject((Map<?, ?>) message).toString();
            } else {
                // This is caught below, so an unsupported type is only printed and no event is
                // sent.
                throw new IllegalArgumentException("Unsupported data type");
            }

            // A JSONObject carrying msgId, or MainActivity's push map carrying msgid, reports a
            // click, before the event is sent and even with no sink.
            Object msgIdOpt = message instanceof JSONObject ? ((JSONObject) message).opt("msgId")
                    : message instanceof Map ? ((Map<?, ?>) message).get("msgid") : null;
            if (msgIdOpt instanceof String) {
                reportClick((String) msgIdOpt);
            }

            // Read into a local once; with no handler set, the message ends here after any click
            // report.
            PushEventStreamHandler eventSink = this.eventSink;
            if (eventSink == null) return;
            eventSink.sendEvent(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void setEventSink(PushEventStreamHandler eventSink) {
        this.eventSink = eventSink;
    }

}
