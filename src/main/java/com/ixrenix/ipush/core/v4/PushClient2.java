/*
 * Owns one MQTT connection and turns it into a request-and-answer channel. start connects; only
 * after the connect succeeds does it subscribe to this client's reply topic and start registration
 * step 2. request publishes a message and arms a timeout for its token. onMessage runs on the
 * worker thread; it cancels that timeout and routes the answer either to a waiting registration
 * step or to the handler mapped from the answer's type. Commands from the operation topic go to
 * the ClientCallback, and anything else is treated as a pushed message. release stops all of this
 * and turns later callbacks into no-ops.
 */
package com.ixrenix.ipush.core.v4;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixrenix.ipush.core.exp.IPushCommonException;
import com.ixrenix.ipush.core.exp.IPushNetworkException;
import com.ixrenix.ipush.core.exp.IPushServerException;
import com.ixrenix.ipush.core.http.response.CommonResponse;

import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttActionListener;
import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The connection to the push bridge, an MQTT 5 broker, on the Paho client. The wire format, which the
 * push server stand-in (stubs/pushserver) keeps too:
 * - request: topic ipush/mo/request/{appId}, JSON {type, token, data} (data: the request's JSON as
 *   text), MQTT 5 response topic ipush/mt/reply/{appId}/{clientId};
 * - its answer on that topic: JSON {type, token, status, data, msg} (CommonResponse);
 * - messages: ipush/mt/msg/{appId}/{xwRegId} and ipush/mt/broadcast/{appId}, an IPushCustomMsg as JSON;
 * - server commands: ipush/mt/operation/{appId}/{xwRegId}, JSON {msgId, msgBoxCatCode, code, content};
 * - arrival reports: ipush/mo/stateReport/{appId} (IPushClientV4Impl.sendStateReport).
 * Everything that arrives is handled in order on one worker thread, off Paho's callback thread.
 */
public class PushClient2 {
    private static final String TAG = "PushClient2";
    /**
     * The handler type that takes the answer to each request type.
     */
    private static final Map<String, Integer> HANDLER_TYPES = Map.of("3", 1, "5", 2, "6", 3, "7", 4, "10", 5, "8", 6, "9", 7, "4", 8);

    public interface MsgFilter {
        /**
         * True when the message body is one to show (new).
         */
        boolean handleCustomMsg(String msgBody);
    }

    public interface ClientCallback {
        void handleError(Context context, IPushCommonException e);

        void handleCommand(Context context, String msgId, String msgBoxCatCode, String code, String content);
    }

    public static class ClientRef {
        public final ClientCallback callback;
        public final PushClient2 outer;

        public ClientRef(ClientCallback callback, PushClient2 outer) {
            this.callback = callback;
            this.outer = outer;
        }
    }

    public final MqttConnectionOptions options = new MqttConnectionOptions();
    public final MsgFilter clientImpl;
    public MqttAsyncClient mqttClient;
    private final Context context;
    private ClientCallback callback;
    private String replyTopic;
    /**
     * Volatile because release sets it on the caller's thread while Paho callbacks and the worker
     * read it on their own threads.
     */
    private volatile boolean released;
    /**
     * A single thread, so arrivals, timeouts and connect results run one at a time in the order
     * they were submitted.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds timeout futures by wire token. It is concurrent because request can run on any caller
     * thread while the worker removes entries.
     */
    private final Map<String, ScheduledFuture<?>> pending = new ConcurrentHashMap<>();
    /**
     * Keeps insertion order, so the first element is always the oldest id when isMsgNew trims the
     * set.
     */
    private final LinkedHashSet<String> msgIds = new LinkedHashSet<>();

    public PushClient2(Context context, MsgFilter clientImpl) {
        this.context = context;
        this.clientImpl = clientImpl;
    }

    /**
     * Connects to the bridge saved as base_url; once connected, listens for answers and starts
     * registration step 2.
     */
    public void start(Context ctx, ClientCallback callback) throws MqttException {
        this.callback = callback;
        // The client id comes from the device code, so the reply topic is stable for this device;
        // for example, code ab12 gives ipush_ab12 and the topic ipush/mt/reply/{appId}/ipush_ab12.
        String clientId = "ipush_" + PushConfig2.deviceCode;
        replyTopic = "ipush/mt/reply/" + PushConfig2.appId + "/" + clientId;
        // The broker URI is read from the "ipush" preferences. MemoryPersistence keeps the QoS 1
        // in-flight state only for the life of this process.
        mqttClient = new MqttAsyncClient(ctx.getSharedPreferences("ipush", Context.MODE_PRIVATE).getString("base_url", ""), clientId, new MemoryPersistence());
        mqttClient.setCallback(new MqttCallback() {
            @Override
            public void disconnected(MqttDisconnectResponse response) {
                // Some disconnects carry only a reason string and no exception, so an exception is
                // built to give the error a cause.
                Exception cause = response.getException() != null ? response.getException() : new Exception(response.getReasonString());
                onWorker(() -> fail(new IPushNetworkException(cause)));
            }

            @Override
            public void mqttErrorOccurred(MqttException exception) {
                onWorker(() -> fail(new IPushNetworkException(exception)));
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                onWorker(() -> onMessage(topic, payload));
            }

            @Override
            public void deliveryComplete(IMqttToken token) {
            }

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
            }

            @Override
            public void authPacketArrived(int reasonCode, MqttProperties properties) {
            }
        });
        // Clean start drops any broker session for this client id, so the reply subscription is
        // made again after every connect.
        options.setCleanStart(true);
        mqttClient.connect(options, null, new MqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                onWorker(() -> {
                    PushConfig2.connecting = false;
                    PushConfig2.started = true;
                    try {
                        // The subscription must be in place before step 2 sends anything, or the
                        // first answers on the reply topic would arrive with no subscriber. The
                        // wait is capped at the connect timeout converted from seconds to
                        // milliseconds; for example, 30 s becomes 30000 ms.
                        mqttClient.subscribe(replyTopic, 1).waitForCompletion(options.getConnectionTimeout() * 1000L);
                        PushConfig2.startStep(2, context);
                    } catch (Exception e) {
                        fail(e);
                    }
                });
            }

            @Override
            public void onFailure(IMqttToken token, Throwable exception) {
                onWorker(() -> {
                    PushConfig2.connecting = false;
                    fail(new IPushNetworkException(new Exception(exception)));
                });
            }
        });
    }

    /**
     * After release, work is dropped instead of being submitted to the shut-down executor, which
     * would reject it.
     */
    private void onWorker(Runnable work) {
        if (!released) {
            worker.execute(work);
        }
    }

    private void fail(Exception e) {
        if (!released) {
            // Other exceptions, such as a JSON parse error, are wrapped in IPushServerException so
            // the callback always receives an IPushCommonException.
            callback.handleError(context, e instanceof IPushCommonException ? (IPushCommonException) e : new IPushServerException(e));
        }
    }

    private void onMessage(String topic, String payload) {
        try {
            if (topic.equals(replyTopic)) {
                JsonObject reply = JsonParser.parseString(payload).getAsJsonObject();
                String type = text(reply, "type");
                String token = text(reply, "token");
                // Removing the timeout by token first means an answer that arrives in time never
                // also triggers the no-answer error. A reply without a token cancels nothing, so
                // its request's timeout still fires.
                ScheduledFuture<?> timeout = token != null ? pending.remove(token) : null;
                if (timeout != null) {
                    timeout.cancel(false);
                }
                CommonResponse resp = new Gson().fromJson(reply, CommonResponse.class);
                for (RegistStep step : PushConfig2.regSteps) {
                    // Each step is asked with its own step number. The first step that held this
                    // token takes the answer, and the type-based routing below is skipped.
                    if (token != null && step.processor.removeRegist(token, String.valueOf(step.getStep())) != null) {
                        step.onRegisterResponse(context, token, resp);
                        return;
                    }
                }
                MsgHandler handler = HANDLER_TYPES.containsKey(type) ? PushConfig2.getHandler(HANDLER_TYPES.get(type)) : null;
                if (handler != null) {
                    handler.onResponse(context, token, type, resp);
                }
            } else if (topic.startsWith("ipush/mt/operation/")) {
                JsonObject command = JsonParser.parseString(payload).getAsJsonObject();
                // Missing fields reach handleCommand as null, because text returns null for absent
                // keys and JSON-null values.
                callback.handleCommand(context, text(command, "msgId"), text(command, "msgBoxCatCode"), text(command, "code"), text(command, "content"));
            } else {
                // Every other topic, such as the per-reg-id and broadcast message topics, is
                // treated as a pushed message body.
                new CustomMsgArrivalTask(new ClientRef(callback, this), payload, context, TAG).execute();
            }
        } catch (Exception e) {
            // Any failure while routing, including an exception thrown by a handler, becomes one
            // error for the callback, and the worker thread keeps running.
            fail(e);
        }
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A primitive comes back as its text, so the number 200 becomes "200"; an object or array
        // comes back as its JSON, such as {"a":1}.
        return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /**
     * Sends a request; its answer goes to the registration step that waits for token, else to the
     * handler of its type. Without an answer within the connect timeout, the client's callback gets an
     * IPushServerException whose extraInfo is the request type. Returns null when sent, else why not.
     */
    public String request(Context ctx, String type, String json, String token) {
        if (mqttClient == null || !mqttClient.isConnected()) {
            return "IPush not connected";
        }
        // A token supplied by the caller is reused so the answer can be matched to a registration
        // step or command; otherwise a random UUID is used.
        String wireToken = token != null ? token : UUID.randomUUID().toString();
        Map<String, String> body = new HashMap<>();
        body.put("type", type);
        body.put("token", wireToken);
        body.put("data", json);
        // The request's own JSON is placed in data as a string, so it ends up quoted and escaped
        // inside the outer JSON object.
        MqttMessage message = new MqttMessage(new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
        message.setQos(1);
        MqttProperties properties = new MqttProperties();
        // The response topic tells the bridge where to answer, which is this client's reply topic
        // set in start.
        properties.setResponseTopic(replyTopic);
        message.setProperties(properties);
        try {
            mqttClient.publish("ipush/mo/request/" + PushConfig2.appId, message);
            // The timeout is armed only after publish returns without throwing. It runs on the
            // worker after the connect timeout in seconds (for example, 30 s) and first removes
            // its own pending entry.
            pending.put(wireToken, worker.schedule(() -> {
                pending.remove(wireToken);
                IPushServerException e = new IPushServerException(new Exception("request " + type + " got no answer"));
                e.extraInfo = type;
                fail(e);
            }, options.getConnectionTimeout(), TimeUnit.SECONDS));
            return null;
        } catch (Exception e) {
            return String.valueOf(e.getMessage());
        }
    }

    /**
     * False for a message id seen before (the last 500 are kept).
     */
    public synchronized boolean isMsgNew(String msgId) {
        // A null id counts as not new. add returns false for a repeat, so a duplicate is refused
        // without changing the order.
        if (msgId == null || !msgIds.add(msgId)) {
            return false;
        }
        // At most 500 ids are kept; adding the 501st evicts the one inserted first.
        if (msgIds.size() > 500) {
            Iterator<String> oldest = msgIds.iterator();
            oldest.next();
            oldest.remove();
        }
        return true;
    }

    public IMqttToken subscribe(String topic) throws MqttException {
        return mqttClient.subscribe(topic, 1);
    }

    public void unsubscribe(String[] topics) throws MqttException {
        mqttClient.unsubscribe(topics);
    }

    public void release(Context ctx) {
        // The order matters. The flag is set first so that callbacks arriving during shutdown drop
        // their work; then the timeouts are cancelled and the worker stops before the connection
        // is closed. disconnectForcibly allows 0 ms for quiescing and up to 1000 ms for the
        // disconnect.
        released = true;
        for (ScheduledFuture<?> timeout : pending.values()) {
            timeout.cancel(false);
        }
        worker.shutdown();
        try {
            if (mqttClient != null) {
                if (mqttClient.isConnected()) {
                    mqttClient.disconnectForcibly(0, 1000, true);
                }
                mqttClient.close(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
