/*
 * An Android service that holds one MqConnection and forwards its events, keyed by string tags, to
 * an MqEventListener through dispatchEvent. Clients reach it through the MqBinder made in
 * onCreate. When the listener or the connection is found null, the service treats itself as stale
 * and calls stopSelfSafely. That method runs an MqStopTask and calls IPushClient.release at most
 * once per instance.
 */
package com.ixrenix.ipush.mq;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.ixrenix.ipush.core.IPushClient;
import com.ixrenix.ipush.core.data.IPush4LogAction;
import com.ixrenix.ipush.core.exp.IPush4LogHandler;
import com.ixrenix.ipush.core.exp.IPushTracer;
import com.ixrenix.ipush.gson.Gson;
import com.ixrenix.ipush.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.eclipse.paho.mqttv5.common.packet.o0ooOOo;

/**
 * ipush负责网络连接的保活的服务
 */
public class IPushMqService extends Service {

    public MqBinder mBinder;
    /**
     * Volatile, so the unlocked first check in stopSelfSafely sees a stop begun on another thread.
     */
    public volatile boolean stopping = false;
    public MqEventListener eventListener;
    public MqConnection connection;

    /**
     * 分发事件
     * @param eventTag 事件标签
     * @param extra 事件参数
     */
    public void dispatchEvent(String eventTag, Bundle extra){
        MqEventListener listener=this.eventListener;
        if(listener==null){
            stopSelfSafely();
            return;
        }
        // Unknown tags are ignored. extra must be non-null for every tag except
        // RECONNECT_COMPLETED and CONNECT_SUCCESS.
        switch (eventTag){
            case "MQ_ERRORS":
                listener.onError(this, new Exception(extra.getString("EXCEPTIONS")));
                break;
            case "CONNECT_FAILED":
                listener.onConnect(this, false, new Exception(extra.getString("EXCEPTIONS")));
                break;
            case "DISCONNECTED":
                listener.onDisconnected(this,new Exception(extra.getString("EXCEPTIONS")));
                break;
            case "RECONNECT_COMPLETED":
                listener.onReconnect(this, true, null);
                break;
            case "CONNECT_SUCCESS":
                listener.onConnect(this, true,null);
                break;
            case "DELIVERY_COMPLETE":
                ArrayList<o0ooOOo> mqttProperties=new ArrayList<>();
                // USER_PROPERTY holds the JSON that MqConnection's delivery callback builds from
                // the packet's property list. It is parsed back into o0ooOOo items; when it is
                // absent, the listener gets an empty list.
                if(extra.getString("USER_PROPERTY")!=null){
                    Type type = new TypeToken<ArrayList<o0ooOOo>>() {}.getType();
                    mqttProperties.addAll(new Gson().fromJson( extra.getString("USER_PROPERTY"), type));
                }
                listener.onDeliveryComplete(extra.getInt("MESSAGE_ID"),mqttProperties);
                break;
        }
    }

    public final MqConnection getConnection(){
        MqConnection connection=this.connection;
        // Callers must handle null, and a missing connection also starts stopping the service.
        if(connection==null){
            stopSelfSafely();
            return null;
        }
        return connection;
    }

    public final void stopSelfSafely(){
        if(stopping)return;
        synchronized (this){
            // The second check runs under the lock, so two racing callers cannot both start the
            // stop task and the release.
            if(stopping)return;
            IPushTracer.se("IPushMqService", IPush4LogHandler.makeServiceLog("IPushMqService", IPush4LogAction.COMMON,"ipush mq service has recreated.stop self"));
            stopping=true;
            new MqStopTask(this).execute(new Void[0]);
            IPushClient.release(IPushMqService.this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IPushTracer.d("IPushMqService", IPush4LogHandler.makeServiceLog("IPushMqService",IPush4LogAction.REG,"ipush mq service has created"));
        mBinder=new MqBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service after it is killed, possibly with a
        // null intent.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This runs regardless of stopping, so a service already stopped through stopSelfSafely
        // starts a second MqStopTask here.
        new MqStopTask(this).execute(new Void[0]);
    }
}
