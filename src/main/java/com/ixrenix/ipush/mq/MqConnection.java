/*
 * Wraps one MQTT v5 client for IPushMqService. It sends publishes, builds subscribe and
 * unsubscribe packets directly on the client's internals, and serves as the client's callback.
 * Each callback turns a client event into a Bundle plus a tag for service.dispatchEvent. The
 * exception is message arrival: that path sends the acknowledgement itself and then calls the
 * service's listener directly. The client field is not set by the constructor and must be non-null
 * before publish, subscribe or unsubscribe. close sets it to null, after which close does nothing.
 */
package com.ixrenix.ipush.mq;

import android.os.Bundle;

import com.ixrenix.ipush.core.LogBuilder;
import com.ixrenix.ipush.core.data.IPush4LogAction;
import com.ixrenix.ipush.core.exp.ErrorReporter;
import com.ixrenix.ipush.core.exp.IPush4LogHandler;
import com.ixrenix.ipush.core.exp.IPushTracer;
import com.ixrenix.ipush.gson.Gson;

import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.mqttv5.client.OooOOO;
import org.eclipse.paho.mqttv5.client.internal.o00Oo0;
import org.eclipse.paho.mqttv5.common.packet.OooOo;
import org.eclipse.paho.mqttv5.common.packet.OooOo00;
import org.eclipse.paho.mqttv5.common.packet.Oooo000;
import org.eclipse.paho.mqttv5.common.packet.o00oO0o;
import org.eclipse.paho.mqttv5.common.packet.oo000o;

/**
 * mqtt 连接
 */
public class MqConnection implements org.eclipse.paho.mqttv5.client.OooO0o {
    public final org.eclipse.paho.mqttv5.client.OooOO0 asyncClient;
    public final String clientId;
    public final String serverUri;
    /**
     * Not assigned in this class. publish, subscribe, unsubscribe and the arrival callback read
     * it, and close clears it.
     */
    public org.eclipse.paho.mqttv5.client.OooO0OO client;
    public final IPushMqService service;
    /**
     * Optional; close calls its cleanup before the disconnect starts.
     */
    public ClientCloser closer=null;

    public MqConnection(IPushMqService service, org.eclipse.paho.mqttv5.client.OooOO0 asyncClient,String clientId,String serverUri){
        this.service=service;
        this.asyncClient=asyncClient;
        asyncClient.OooO00o(true);
        asyncClient.OooO0O0(true);
        this.clientId=clientId;
        this.serverUri=serverUri;
    }

    public boolean publish(String topic, org.eclipse.paho.mqttv5.common.OooO0O0 message){
        try {
            // When this check fails, nothing is sent and false is returned. Every other path,
            // including a failed send, returns true.
            if(!client.OooO0OO_3.OooO0OO())
                return false;
            // User properties print as an empty string when message.OooO0o0 is null.
            IPushTracer.sd("IPushMqConnection", IPush4LogHandler.makeClientLog("IPushMqConnection", IPush4LogAction.PUB_COMM,new StringBuilder().append("push topic: ").append(topic).append(" \nmsg user properties: ").append(message.OooO0o0 !=null? (Object) message.OooO0o0 .OooOoO0:"").append(" \nmsg payload ").append(message).toString()));
            client.OooO00o(topic, message);
        } catch (org.eclipse.paho.mqttv5.common.OooO00o e) {
            // A send failure reaches the listener as MQ_ERRORS with a fixed text; the exception
            // itself is only logged.
            Bundle bundle=new Bundle();
            IPushTracer.se("IPushMqConnection", IPush4LogHandler.makeClientLog("IPushMqConnection", IPush4LogAction.PUB_COMM,topic+"|"+message+"|"+e));
            bundle.putString("EXCEPTIONS", "发送信息失败");
            this.service.dispatchEvent("MQ_ERRORS", bundle);
        }
        return true;
    }

    public OooOOO subscribe(String topicSubscription) throws org.eclipse.paho.mqttv5.common.OooO00o {
        org.eclipse.paho.mqttv5.client.OooO0OO mqttClient = this.client;
        // 以 QoS 1 订阅单个主题
        org.eclipse.paho.mqttv5.common.OooOO0[] subscriptions = {new org.eclipse.paho.mqttv5.common.OooOO0(topicSubscription, 1)};
        // The packet carries an empty OooOo00 property set.
        OooOo00 properties = new OooOo00();
        org.eclipse.paho.mqttv5.common.OooOO0 subscription = subscriptions[0];
        mqttClient.OooO0OO_3.OooO00o(subscription.OooO00o);
        org.eclipse.paho.mqttv5.common.util.OooO00o.OooO00o(subscription.OooO00o, mqttClient.OooOO0O.OooO0oo, mqttClient.OooOO0O.OooO);
        // The trace call and its argument array run only when OooO00o_3.OooO00o(5) is true.
        if (mqttClient.OooO00o_3.OooO00o(5)) {
            mqttClient.OooO00o_3.OooO0OO("org.eclipse.paho.mqttv5.client.OooO0OO", "subscribe", "106",
                    new Object[]{subscriptions[0].toString(), null, null});
        }
        // The token is built from the client's OooOO0.OooO0O0 value, and its OooOOO0_2 and OooOOO
        // fields are cleared before the packet is attached.
        OooOOO token = new OooOOO(mqttClient.OooOO0.OooO0O0);
        o00Oo0 internalToken = token.OooO00o;
        internalToken.OooOOO0_2 = null;
        internalToken.OooOOO = null;
        org.eclipse.paho.mqttv5.common.packet.o00Oo0 subscribe = new org.eclipse.paho.mqttv5.common.packet.o00Oo0(subscriptions, properties);
        // The packet goes into the token's OooO0oo, the same field the delivery callback reads
        // properties from.
        token.OooO00o.OooO0oo = subscribe;
        mqttClient.OooO0OO_3.OooO0O0(subscribe, token);
        mqttClient.OooO00o_3.OooO00o("org.eclipse.paho.mqttv5.client.OooO0OO", "subscribe", "109");
        // The token is returned without this method waiting on it.
        return token;
    }

    public OooOOO unsubscribe(String[] topicSubscription) throws org.eclipse.paho.mqttv5.common.OooO00o {
        org.eclipse.paho.mqttv5.client.OooO0OO mqttClient = this.client;
        OooOo00 properties = new OooOo00();
        if (mqttClient.OooO00o_3.OooO00o(5)) {
            // Topics are joined with ", " only for the trace; for {"a","b"} the text is "a, b".
            String topics = "";
            for (int i = 0; i < topicSubscription.length; i++) {
                if (i > 0) {
                    topics = topics + ", ";
                }
                topics = LogBuilder.start(topics).append(topicSubscription[i]).toString();
            }
            mqttClient.OooO00o_3.OooO0OO("org.eclipse.paho.mqttv5.client.OooO0OO", "unsubscribe", "107",
                    new Object[]{topics, null, null});
        }
        // If the validation call throws for any topic, no topic has reached OooO0OO_3 yet, because
        // the loop that hands topics over runs only afterwards.
        for (String topic : topicSubscription) {
            org.eclipse.paho.mqttv5.common.util.OooO00o.OooO00o(topic, true, mqttClient.OooOO0O.OooO);
        }
        for (String topic : topicSubscription) {
            mqttClient.OooO0OO_3.OooO00o(topic);
        }
        OooOOO token = new OooOOO(mqttClient.OooOO0.OooO0O0);
        o00Oo0 internalToken = token.OooO00o;
        internalToken.OooOOO0_2 = null;
        internalToken.OooOOO = null;
        // Unlike in subscribe, the topic array is also stored on the token.
        internalToken.OooOO0 = topicSubscription;
        // An empty topic array still produces and sends a packet with no topics.
        oo000o unsubscribe = new oo000o(topicSubscription, properties);
        token.OooO00o.OooO0oo = unsubscribe;
        mqttClient.OooO0OO_3.OooO0O0(unsubscribe, token);
        mqttClient.OooO00o_3.OooO00o("org.eclipse.paho.mqttv5.client.OooO0OO", "unsubscribe", "110");
        return token;
    }

    @Override
    public void OooO00o(boolean reconnect, String serverURI) {
        IPushTracer.d("IPushMqConnection", IPush4LogHandler.makeClientLog("IPushMqConnection",IPush4LogAction.COMMON,"client has connected complete"));
        Bundle bundle=new Bundle();
        // Only a reconnect is dispatched; this callback never sends CONNECT_SUCCESS.
        if(reconnect)
            this.service.dispatchEvent("RECONNECT_COMPLETED",bundle);
    }

    @Override
    public void OooO00o(OooOOO token) {
        IPushTracer.d("IPushMqConnection", IPush4LogHandler.makeClientLog("IPushMqConnection", IPush4LogAction.COMMON,"message delivery complete"));
        Bundle bundle=new Bundle();
        o00oO0o wireMessage = token.OooO00o.OooO0oo;
        // A token without a wire message, or a message without properties, yields a bundle with
        // only MESSAGE_ID.
        OooOo00 properties = wireMessage == null ? null : wireMessage.OooOO0O();
        if(properties!=null) {
            Gson gson=new Gson();
            // The property list is turned into a JSON string so it fits in a Bundle, and
            // IPushMqService parses it back with a TypeToken.
            bundle.putString("USER_PROPERTY", gson.toJson(properties.OooOoO0));
        }
        bundle.putInt("MESSAGE_ID",token.OooO00o.OooOOOO);
        this.service.dispatchEvent("DELIVERY_COMPLETE", bundle);
    }

    @Override
    public void OooO00o(int errorCode,OooOo00 response) {
    }

    @Override
    public void OooO00o(org.eclipse.paho.mqttv5.client.OooOO0O cause) {
        IPushTracer.d("IPushMqConnection", IPush4LogHandler.makeClientLog("IPushMqConnection", IPush4LogAction.COMMON,"connection disconnected " +cause.OooO0O0));
        // Each disconnect is reported through ErrorReporter before the service is told. The
        // cause's text stays in the log, and the listener gets a fixed message.
        ErrorReporter.report();
        Bundle bundle=new Bundle();
        bundle.putString("EXCEPTIONS", "通道连接已断开");
        this.service.dispatchEvent("DISCONNECTED",bundle);
    }

    @Override
    public void OooO00o(String topic, org.eclipse.paho.mqttv5.common.OooO0O0 message) throws Exception {
        IPushTracer.sd("IPushMqConnection",IPush4LogHandler.makeClientLog("IPushMqConnection", IPush4LogAction.MSG_ARRIVED,"recv topic: "+topic+" \nmsg user properties: "+message.OooO0o0 .OooOoO0 +" \nmsg payload "+message));
        org.eclipse.paho.mqttv5.client.OooO0OO mqttClient = this.client;
        // Acknowledgement is skipped when client is null, but the listener is still called below.
        if(mqttClient != null) {
            int id = message.OooO0Oo;
            int qos = message.OooO0O0;
            org.eclipse.paho.mqttv5.client.internal.OooO0OO callback = mqttClient.OooO0OO_3.OooO0oO;
            // 手动发送 QoS 1 / QoS 2 消息的确认报文
            if (qos == 1) {
                // Each packet is sent with a fresh OooOOO token built from the client's
                // OooOO0.OooO0O0, like the tokens in subscribe.
                callback.OooO0oO.OooO00o(new OooOo(0, id, new OooOo00()),
                        new OooOOO(((org.eclipse.paho.mqttv5.client.OooO0OO) callback.OooO0oO.OooO0O0).OooOO0.OooO0O0));
            } else if (qos == 2) {
                org.eclipse.paho.mqttv5.client.internal.OooO0O0 state = callback.OooO0oO.OooO0oo;
                state.OooO00o.OooO0OO("org.eclipse.paho.mqttv5.client.internal.OooO0O0", "deliveryComplete", "641",
                        new Object[]{Integer.valueOf(id)});
                state.OooOO0.OooO00o("r-" + id);
                state.OooOoO.remove(Integer.valueOf(id));
                Oooo000 pubComp = new Oooo000(0, id, new OooOo00());
                callback.OooO00o_3.OooO0Oo(org.eclipse.paho.mqttv5.client.internal.OooO0OO.OooOo00, "messageArrivedComplete", "723",
                        new Object[]{pubComp.toString()});
                org.eclipse.paho.mqttv5.client.internal.OooO00o comms = callback.OooO0oO;
                comms.OooO00o(pubComp, new OooOOO(((org.eclipse.paho.mqttv5.client.OooO0OO) comms.OooO0O0).OooOO0.OooO0O0));
            }
        }
        IPushMqService service = this.service;
        try {
            MqEventListener listener = service.eventListener;
            // A missing listener stops the service, then requireNonNull throws, the catch logs it
            // and the message is dropped. A NullPointerException thrown inside onMessageArrived
            // ends in the same catch.
            if (listener == null) {
                service.stopSelfSafely();
                listener = null;
            }
            Objects.requireNonNull(listener);
            listener.onMessageArrived(service, topic, message);
        } catch (NullPointerException e) {
            IPushTracer.se("IPushMqService", IPush4LogHandler.makeServiceLog("IPushMqService", IPush4LogAction.COMMON,"ipush service var npe,recreated:msgArrived"));
        }
    }

    @Override
    public void OooO00o(org.eclipse.paho.mqttv5.common.OooO00o exception) {
        IPushTracer.se("IPushMqConnection", IPush4LogHandler.makeClientLog("IPushMqConnection", IPush4LogAction.COMMON,"mqttErrorOccurred"+exception.toString()));
        ErrorReporter.report();
        Bundle bundle=new Bundle();
        // Errors reach the listener as MQ_ERRORS with a fixed text; the exception itself is only
        // logged.
        bundle.putString("EXCEPTIONS", "通道发生故障");
        this.service.dispatchEvent("MQ_ERRORS",bundle);
    }

    public void close() {
        // A null client makes close do nothing, so repeated calls are harmless.
        if (client != null) {
            try {
                // The semaphore starts with no permits, so tryAcquire below waits until a
                // disconnect callback or the else branch releases one.
                final Semaphore waiter = new Semaphore(0);
                org.eclipse.paho.mqttv5.client.OooO0OO mqttClient=this.client;
                // Both fields are set to null, and closer.cleanup runs, before the disconnect is
                // started.
                mqttClient.OooO0o0 = null;
                mqttClient.OooO0OO_3.OooO0oO.OooO0O0=null;
                if(closer!=null){
                    closer.cleanup();
                }
                if (client.OooO0OO_3.OooO0OO()) {
                    // Success and failure both release the permit, so a failed disconnect does not
                    // hold close for the full wait.
                    client.OooO00o(null, new org.eclipse.paho.mqttv5.client.OooO0O0() {
                        @Override
                        public void OooO00o(OooOOO asyncContext) {
                            waiter.release();
                        }

                        @Override
                        public void OooO00o(OooOOO asyncContext, Throwable exception) {
                            waiter.release();
                        }
                    });
                } else {
                    // No disconnect is started here; the permit is released at once, so the wait
                    // below returns immediately.
                    waiter.release();
                }
                mqttClient = this.client;
                mqttClient.OooO00o_3.OooO00o("org.eclipse.paho.mqttv5.client.OooO0OO", "close", "113");
                // This runs right after the disconnect request, without waiting for its callback.
                // Only the wait below is bounded.
                mqttClient.OooO0OO_3.OooO00o(false);
                mqttClient.OooO00o_3.OooO00o("org.eclipse.paho.mqttv5.client.OooO0OO", "close", "114");
                // client is cleared before the wait, so a second close made meanwhile finds null
                // and returns.
                client = null;
            try {
                //Pending until the MQTT disconnection is complete or up to 5s.
                waiter.tryAcquire(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }catch (Exception e){
                // An exception thrown before the line that clears client leaves client set.
                e.printStackTrace();
                IPushTracer.se("IPushMqConnection", "通道服务退出报错: "+e.getMessage());
            }
        }
    }
}
