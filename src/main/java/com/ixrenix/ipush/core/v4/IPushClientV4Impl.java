package com.ixrenix.ipush.core.v4;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.ixrenix.extension.BadgeUtil;
import com.ixrenix.ipush.core.IPushClientAPI;
import com.ixrenix.ipush.core.IPushEventListener;
import com.ixrenix.ipush.core.IPushManuHandler;
import com.ixrenix.ipush.core.IPushProcessor;
import com.ixrenix.ipush.core.IPushUserActionListener;
import com.ixrenix.ipush.core.LogBuilder;
import com.ixrenix.ipush.core.custom.NotificationHelper;
import com.ixrenix.ipush.core.data.ErrorCode;
import com.ixrenix.ipush.core.data.ChannelMapper;
import com.ixrenix.ipush.core.data.ErrorCodeMapper;
import com.ixrenix.ipush.core.data.IPush4LogAction;
import com.ixrenix.ipush.core.data.IPushCustomMsg;
import com.ixrenix.ipush.core.exp.IPush4LogHandler;
import com.ixrenix.ipush.core.exp.IPushCommonException;
import com.ixrenix.ipush.core.exp.IPushServerException;
import com.ixrenix.ipush.core.exp.IPushTracer;
import com.ixrenix.ipush.core.http.response.CommonResponse;
import com.ixrenix.ipush.core.utils.DeviceUtil;
import com.ixrenix.ipush.core.utils.FileHelper;
import com.ixrenix.ipush.core.utils.StringUtil;
import com.google.gson.Gson;
import com.ixrenix.ipush.manu.ManuMethod;

import org.eclipse.paho.mqttv5.common.MqttMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class IPushClientV4Impl implements IPushClientAPI, PushClient2.ClientCallback {

    private static final String TAG = "IPushClientImpl4";
    /**
     * Created in connectMqtt and set to null by release.
     */
    public PushClient2 pushClient;
    /**
     * Created by init and set to null by release; handleError reports to it only while
     * PushConfig2.started is false.
     */
    public IPushProcessor processor;
    public NotificationHelper customMsgHandler;
    /**
     * Application context taken in init; most actions dispatch with it rather than with the
     * context argument they receive.
     */
    public Context appContext;


    /**
     * Handed to the PushClient2 options in connectMqtt; setTimeout keeps it between 5 and 30,
     * otherwise 15.
     */
    public int timeout = 15;


    /**
     * connecting is set before any check so that a second init returns early. Any exception here,
     * missing metadata included, becomes code -101 for handleError, which clears connecting again
     * only while the client has not started.
     */
    public final void connectMqtt() {
        IPushTracer.logClientAction(TAG,"连接smqtt",IPush4LogHandler.makeBizLog(TAG,IPush4LogAction.REG,"步骤2:开始连接MQTT"));

        try {
            PushConfig2.connecting = true;
            // Metadata is read once to check and again to store; a missing app_id stops before any
            // client is created.
            if (StringUtil.INSTANCE.getMetaData(appContext, "com.ixrenix.ipush.app_id") == null) {
                throw new Exception("IPUSH ID not exist");
            }
            PushConfig2.appId = StringUtil.INSTANCE.getMetaData(appContext, "com.ixrenix.ipush.app_id");
            if (StringUtil.INSTANCE.getMetaData(appContext, "com.ixrenix.ipush.app_key") == null) {
                // The message is wrapped as a cause, so getMessage in the catch yields the cause's
                // toString, "java.lang.Exception: IPUSH KEY not exist".
                throw new Exception(new Exception("IPUSH KEY not exist"));
            }
            PushConfig2.appKey = StringUtil.INSTANCE.getMetaData(appContext, "com.ixrenix.ipush.app_key");

            // PushClient2 asks handleCustomMsg whether each incoming message body is new.
            PushClient2 client = new PushClient2(appContext, (msgBody) -> {
                return this.handleCustomMsg(msgBody);
            });
            // Options are set before the client is stored in the field and started.
            client.options.setConnectionTimeout(timeout);
            pushClient = client;

            // 初始化注册步骤
            PushConfig2.regSteps.clear();
            // The static list was cleared just above, so repeated connects do not pile up steps;
            // the steps are registered in this order.
            PushConfig2.addRegStep(new SupportChannelTask(pushClient, processor));
            PushConfig2.addRegStep(new RegIdFetchTask(pushClient, processor));
            PushConfig2.addRegStep(new SelfChannelRegister(pushClient, processor));
            PushConfig2.addRegStep(new ManuChannelRegister(pushClient, processor));

            // 初始化handler
            PushConfig2.handlers.clear();
            // Handlers are also cleared first and each wraps the current pushClient, so rebuilding
            // binds them to the new client.
            PushConfig2.addHandler(new SubscribeHandler(pushClient));
            PushConfig2.addHandler(new StateHandler(pushClient));
            PushConfig2.addHandler(new ActionHandler(pushClient));
            PushConfig2.addHandler(new ClickReportAction(pushClient));
            PushConfig2.addHandler(new HistoryMsgAction(pushClient));
            PushConfig2.addHandler(new AppInfoHandler(pushClient));
            PushConfig2.addHandler(new DeviceInfoHandler(pushClient));
            PushConfig2.addHandler(new RegOperRecorder(pushClient));



            // Started last, once steps and handlers exist, with this object as the ClientCallback.
            pushClient.start(appContext,this);
        } catch (Exception e) {
            IPushTracer.recordActionOut(TAG, IPush4LogHandler.makeBizLog(TAG, IPush4LogAction.REG, "步骤2:连接MQTT失败 " + e.getMessage()), false);
            // For a missing app_id the detail reads "IPUSH ID not exist | null", since that
            // exception has no cause.
            Exception e1 = new Exception(IPushCommonException.genExpMsg(-101, "连接失败", e.getMessage()+" | "+e.getCause()));
            IPushCommonException ce =  new IPushServerException(e1);
            ce.setMyExpCode(-101);
            handleError(appContext, ce);
        }

    }




    @Override
    public void getHistoryMsg(Context context, String msgBoxCatCode, IPushUserActionListener listener){
        // Same as the four-argument form with an empty customCode.
        getHistoryMsg(context,msgBoxCatCode,"",listener);
    }


    @Override
    public void reportClickEvent(Context context, String msgId) {
        try {
            // Handler type 2 is tried first; only when dispatch returns false does the report go
            // straight through ClickEventReporter, with the literal "5" and a random UUID.
            if(!PushConfig2.dispatch(2,
                    appContext,msgId)){
                ClickEventReporter.reportClick(context,"5", UUID.randomUUID().toString(),msgId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Exception e1 = new Exception(IPushCommonException.genExpMsg(-103, "上报点击事件失败", e.getMessage()));
            IPushCommonException ce =  new IPushServerException(e1);
            ce.setMyExpCode(-103);
            handleError(appContext, ce);
        }
    }

    @Override
    public void getHistoryMsg(Context context, String msgBoxCatCode, String customCode, IPushUserActionListener listener) {
        try {
            // Both keys are always put, so handler 5 receives customCode even when it is empty.
            Map<String,String> params = new HashMap<>();
            params.put("msgBoxCatCode",msgBoxCatCode);
            params.put("customCode",customCode);
            PushConfig2.dispatch(5,
                    appContext,params,listener);
        } catch (Exception e) {
            e.printStackTrace();
            Exception e1 = new Exception(IPushCommonException.genExpMsg(-106, "无法获取历史消息", e.getMessage()));
            IPushCommonException ce =  new IPushServerException(e1);
            ce.setMyExpCode(-106);
            handleError(appContext, ce);
        }
    }

    @Override
    public void reportClickEvent(Context context, Intent data) {
        try {
            // Intents carrying "msgid" take the direct report path. Others are re-broadcast with
            // every extra copied, to action com.ixrenix.ipush.manu with method clickReport, inside
            // this package and only to receivers holding the package-prefixed permission.
            String msgId = data.getStringExtra("msgid");
            if(msgId !=null){
                reportClickEvent(context, msgId);
            }else{
                Intent broadcast = new Intent();
                broadcast.setPackage(context.getPackageName());
                broadcast.setAction("com.ixrenix.ipush.manu");
                broadcast.putExtra("method", ManuMethod.clickReport);
                broadcast.putExtras(data);
                context.sendBroadcast(broadcast,context.getPackageName()+".ipush.permission.IPUSH_REGIST");

            }
        } catch (Exception e) {
            e.printStackTrace();
            Exception e1 = new Exception(IPushCommonException.genExpMsg(-103, "上报点击事件失败", e.getMessage()));
            IPushCommonException ce =  new IPushServerException(e1);
            ce.setMyExpCode(-103);
            handleError(appContext, ce);

        }
    }


    //判断消息是否为新消息
    private boolean handleCustomMsg(String msgBody) {
        try {
            // Any exception is logged and counts as not new, including the null that Gson returns
            // for an empty body, which fails on getMsgId.
            IPushCustomMsg msg = new Gson().fromJson(msgBody, IPushCustomMsg.class);
            return pushClient.isMsgNew(msg.getMsgId());
        } catch (Exception e) {
            IPushTracer.se(TAG,IPush4LogHandler.makeBizLog("IPushClient2",IPush4LogAction.MSG_ARRIVED,"notify msg exp: "+e.getMessage()));
        }
        return false;
    }


    /**
     * Only code "12" or "0" reaches a handler (type 8, as an ack); other codes are logged and
     * dropped, and exceptions from the lookup or the handler are only printed.
     */
    public void handleCommand(Context context, String msgId, String msgBoxCatCode, String code, String content) {
        try {
            IPushTracer.d(TAG, "处理命令:" + code + " id:" + msgId);
            int type = 0;
            if (Objects.equals(code, "12") || Objects.equals(code, "0")) {
                type = 8;
            }
            if (type != 0) {
                PushConfig2.getHandler(type).handleMsgAck(appContext, msgId, code, content);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Handles an error in one of two modes, depending on whether the client has started.
     */
    public void handleError(Context context, IPushCommonException e) {
        IPushTracer.d(TAG, IPush4LogHandler.makeBizLog("IPushClient2",IPush4LogAction.COMMON,"ipush sdk on error : " + e.code + " msg: " + e.exception.getMessage()));
        IPushTracer.recordException();
        try {
            // Before start an error ends the session: connecting is cleared, the processor is
            // told, and release runs. release nulls the processor, so later errors skip this
            // branch.
            if (processor != null && !PushConfig2.started) {
                PushConfig2.connecting = false;
                processor.onError(e);
                // 释放
                release(context);
                return;
            }
            int type = 0;
            // After start, a server exception with extraInfo is mapped to an error code and then a
            // channel. Channels 4, 5 and 6 select handler types 7, 5 and 6; a code of 0 or any
            // other channel falls through to the state record below.
            if(e instanceof IPushServerException && ((IPushServerException) e).extraInfo!=null){
                String extraInfo = ((IPushServerException) e).extraInfo;

                int code = ErrorCodeMapper.toCode(extraInfo);
                if(code!=0){
                    int channel = ChannelMapper.toChannel(code);
                    if (channel == 4) {
                        type = 7;
                    } else if (channel == 5) {
                        type = 5;
                    } else if (channel == 6) {
                        type = 6;
                    }
                }

                if(type!=0){
                    // A synthetic ERROR response carrying the exception message stands in for a
                    // server reply, so the chosen handler runs its normal response path.
                    CommonResponse data = new CommonResponse();
                    data.setStatus(ErrorCode.ERROR.value);
                    data.setMsg(e.exception.getMessage());
                    // 渠道错误也需要处理一下
                    PushConfig2.getHandler(type).onResponse(context,"",extraInfo,data);
                    return;
                }
            }

            IPushTracer.d(TAG, IPush4LogHandler.makeBizLog("IPushClient2",IPush4LogAction.COMMON,"error publish to broadcast"));
            // Errors routed nowhere else are recorded as an ERROR state under CHANNEL_CONNECTION.
            PushConfig2.recordState(context,"CHANNEL_CONNECTION",ErrorCode.ERROR.value,"",e.exception.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Publishes a QoS 1 JSON acknowledgement carrying msgId, a success status, xwRegId and the
     * current time to ipush/mo/stateReport/ followed by the app id. A publish failure is only
     * printed and never reaches handleError.
     */
    public final void sendStateReport(String msgId) {
        Gson gson = new Gson();
        MqttMessage message = new MqttMessage();
        message.setQos(1);
        Map<String, Object> data = new HashMap<>();
        data.put("msgId", msgId);
        data.put("status", ErrorCode.SUCCESS.value);

        data.put("message", "success");
        data.put("xwRegId", PushConfig2.xwRegId);
        data.put("timestamp", System.currentTimeMillis());
        // toJson runs twice, for the payload and for the log; HashMap gives the JSON keys no fixed
        // order.
        message.setPayload(gson.toJson(data).getBytes(StandardCharsets.UTF_8));
        String topic = "ipush/mo/stateReport/" + PushConfig2.appId;
        IPushTracer.sd(TAG, IPush4LogHandler.makeServiceLog("ClientCommMgr", IPush4LogAction.PUB_COMM, "发布状态反馈消息: "+gson.toJson(data)+" reqType: response " + 1000 + " msgId: " + msgId));
        try {
            pushClient.mqttClient.publish(topic, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void bindAlias(Context context, String alias) {
        try {
            // Alias binding is handler type 3 and unbinding type 4; both use error code -104.
            PushConfig2.dispatch(3,
                    appContext,alias);
        } catch (Exception e) {
            e.printStackTrace();
            Exception e1 = new Exception(IPushCommonException.genExpMsg(-104, "无法绑定别名", e.getMessage()));
            IPushCommonException ce =  new IPushServerException(e1);
            ce.setMyExpCode(-104);
            handleError(appContext, ce);
        }
    }

    @Override
    public void changeSubscribeStatus(Context context, String msgType, boolean subscribe, IPushUserActionListener listener) {
        try {
            // The Boolean in the pair is the negation of subscribe; handler 6 receives it
            // unchanged.
            Pair<String,Boolean> params = new Pair<>(msgType,!subscribe);
            PushConfig2.dispatch(6,
                    appContext,params,listener);
        } catch (Exception e) {
            e.printStackTrace();
            Exception e1 = new Exception(IPushCommonException.genExpMsg(-107, "无法更改订阅状态", e.getMessage()));
            IPushCommonException ce =  new IPushServerException(e1);
            ce.setMyExpCode(-107);
            handleError(appContext, ce);
        }
    }

    @Override
    public void getBoxStruct(Context context, IPushUserActionListener listener) {
        try {
            // Handler 7 gets null params; only the listener carries the result back.
            PushConfig2.dispatch(7,
                    appContext,null,listener);
        } catch (Exception e) {
            e.printStackTrace();
            Exception e1 = new Exception(IPushCommonException.genExpMsg(-105, "无法获取消息目录结构", e.getMessage()));
            IPushCommonException ce =  new IPushServerException(e1);
            ce.setMyExpCode(-105);
            handleError(appContext, ce);
        }
    }

    @Override
    public String getChannelRegId(Context context) {
        try {
            // Any failure, such as no current registrar, is logged and gives null instead of
            // throwing.
            return IPushManuHandler.getInstance().currentRegistrar.getRegId();
        }catch (Exception e){
            IPushTracer.d("V4ClientContext", LogBuilder.start("get Channel reg id failed:").append(e.getMessage()).toString());
            return null;
        }

    }

    @Override
    public String getCurrentChannel() {
        // Returns the static channel held in PushConfig2.
        return PushConfig2.pushChannel;
    }

    @Override
    public void init(Context context, String serverUrl, IPushEventListener listener) {
        // The application context is kept so that the long-lived field does not hold the caller's
        // context.
        appContext = context.getApplicationContext();
        // 初始化deviceCode
        DeviceUtil deviceUtil = DeviceUtil.INSTANCE;
        String savedCode = appContext.getSharedPreferences("default", Context.MODE_PRIVATE).getString("deviceCode", "");
        String fileCode = null;
        File file;
        try {
            // Uses the first external files directory; if resolving the file throws, file stays
            // null and the file read is skipped.
            file = FileHelper.getFile(appContext.getExternalFilesDirs(null)[0].getPath() + "/.com.ixrenix.ipush/XtionPART");
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        }
        if (file != null) {
            StringBuilder builder = new StringBuilder();
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                // Reads the whole file one character at a time; a read error keeps whatever was
                // read before it.
                for (int read = reader.read(); read > -1; read = reader.read()) {
                    builder.append((char) read);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Only the stream is closed; the reader wraps it, so this also ends the reader's
                // source.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            fileCode = builder.toString();
        }
        // 偏好与文件中记录的设备id保持一致
        if (savedCode != null && !savedCode.isEmpty()) {
            if (fileCode != null && !fileCode.isEmpty()) {
                if (!fileCode.equals(savedCode)) {
                    // Preferences win. With saved "A" and file "B", the file is rewritten to "A";
                    // an empty file is also rewritten from preferences.
                    deviceUtil.saveDeviceCode(appContext, savedCode);
                }
            } else {
                deviceUtil.saveDeviceCode(appContext, savedCode);
            }
        } else if (fileCode != null && !fileCode.isEmpty()) {
            // Only the file has a code, so it is copied into preferences.
            appContext.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putString("deviceCode", fileCode).commit();
        } else {
            // Neither store has a code. The preference is checked again under DeviceUtil.LOCK so
            // that two concurrent inits create only one code, which is then written to both
            // stores.
            synchronized (DeviceUtil.LOCK) {
                String current = appContext.getSharedPreferences("default", Context.MODE_PRIVATE).getString("deviceCode", "");
                if (current == null || current.isEmpty()) {
                    String newCode = deviceUtil.createDeviceCode(appContext, false);
                    appContext.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putString("deviceCode", newCode).commit();
                    deviceUtil.saveDeviceCode(appContext, newCode);
                }
            }
        }
        // 当前记录的设备id
        String deviceCode;
        // After reconciliation the code is read back; the non-null default makes the empty branch
        // reachable only if null was stored.
        if (appContext.getSharedPreferences("default", Context.MODE_PRIVATE).getString("deviceCode", "000000000000000") != null) {
            deviceCode = appContext.getSharedPreferences("default", Context.MODE_PRIVATE).getString("deviceCode", "000000000000000");
        } else {
            deviceCode = "";
        }
        PushConfig2.deviceCode = deviceCode;

        IPushTracer.init(appContext,serverUrl, deviceCode);
        IPushTracer.d(TAG, IPush4LogHandler.makeBizLog("IPushClient2",IPush4LogAction.COMMON,"start v4"));
        // Returns while an earlier connect is still in progress. The device code and tracer are
        // already set up at this point, but nothing is released. connecting ends when the connect
        // ends (PushClient2) or fails (handleError).
        if(PushConfig2.connecting){
            IPushTracer.se("REG","is acting return");
            return;
        }
        // Clears the previous static state, processor and client before the new setup; connecting
        // and the handler list are left for connectMqtt to manage.
        this.release(context);

        IPushTracer.logClientAction(TAG,"初始化IPush", IPush4LogHandler.makeBizLog(TAG,IPush4LogAction.REG,"步骤1:初始化IPush"));


        BadgeUtil.init(appContext, PushConfig2.badgeClass);
        // 如果httpUrl是http://,替换成tcp://
        String url;
        if (serverUrl.startsWith("http://")) {
            url = serverUrl.substring(serverUrl.lastIndexOf("http://") + 7);
        } else if (serverUrl.startsWith("https://")) {
            url = serverUrl.substring(serverUrl.lastIndexOf("https://") + 8);
        } else {
            url = serverUrl;
        }

        // 设置域名
        if (!serverUrl.startsWith("tcp://") && !serverUrl.startsWith("ssl://")) {
            url = "tcp://" + url;
        }
        // An empty stored base_url counts as different, so the first run also stores the URL and
        // clears data sets 1 and 2.
        boolean sameServer = compareServerUrl(appContext,url);
        if(!sameServer){
            // 不一致则清除数据
            appContext.getSharedPreferences("ipush", Context.MODE_PRIVATE).edit().putString("base_url", url).commit();
            PushConfig2.clearData(appContext, 1);
            PushConfig2.clearData(appContext, 2);
        }

        Handler handler = new Handler(Looper.getMainLooper());
        processor = new IPushProcessor();
        // The caller's listener is wrapped together with a main-looper Handler before it goes to
        // the processor.
        processor.setListener(new PushClientHolder(this,handler,listener));

        customMsgHandler = new NotificationHelper();
        IPushTracer.recordActionOut(TAG, IPush4LogHandler.makeBizLog(TAG, IPush4LogAction.REG, "步骤1:初始化IPush结束"), true);
        // Runs last, once the processor exists, so that an early connect failure in handleError
        // reaches the listener.
        connectMqtt();

    }

    private boolean compareServerUrl(Context appContext, String serverUrl) {
        String url = appContext.getSharedPreferences("ipush", Context.MODE_PRIVATE).getString("base_url", "");
        // Only a non-empty stored value that exactly equals the given URL counts as the same
        // server.
        return url != null && !url.isEmpty() && url.equals(serverUrl);
    }

    @Override
    public void release(Context context) {
        IPushTracer.d(TAG, IPush4LogHandler.makeBizLog("IPushClient2",IPush4LogAction.COMMON,"ipush release res"));
        // Clears the static identity, retry counters, started flag, channel id and registration
        // steps, then releases the processor listener and the client.
        PushConfig2.appId = null;
        PushConfig2.appKey = null;
        PushConfig2.xwRegId = null;
        PushConfig2.retryTimes = PushConfig2.regRetryCount = 0;
        PushConfig2.started = false;
        PushConfig2.channelId = null;
        PushConfig2.regSteps.clear();
        if(processor!=null){
            processor.releaseListener();
        }
        processor = null;
        if(pushClient!=null){
            pushClient.release(appContext);
        }
        pushClient = null;


    }

    @Override
    public void resetSDK(Context context) {
        // Clears stored data sets 1 and 2 before releasing, the same clearing init does when the
        // server URL changes.
        PushConfig2.clearData(context,1);
        PushConfig2.clearData(context,2);
        this.release(context);
    }

    @Override
    public void setBadge(Context context, int count) {
        BadgeUtil.setBadgeCount(context, count);
    }

    @Override
    public void setBadgeEnable(Context context, boolean enable) {
        // The flag is stored first; badge setup is rerun only when enabling.
        BadgeUtil.badgeEnable = enable;
        if (enable) {
            BadgeUtil.init(context, PushConfig2.badgeClass);
        }
    }

    @Override
    public IPushClientAPI setTimeout(int timeout) {
        // Any out-of-range value gives 15: setTimeout(3) gives 15, setTimeout(20) gives 20, and
        // setTimeout(31) gives 15. Returns this so calls can be chained.
        this.timeout = 15;
        if(timeout>=5&&timeout<=30){
            this.timeout = timeout;
        }
        return this;
    }

    @Override
    public void subscribeTopic(String topic) {
        // Subscribing and unsubscribing share handler type 1 and differ only in this Boolean, true
        // here and false in unsubscribeTopic.
        Pair<String,Boolean> params = new Pair<>(topic,true);
        try {
            PushConfig2.dispatch(1,
                    appContext,params);
        } catch (Exception e) {
            e.printStackTrace();
            Exception e1 = new Exception(IPushCommonException.genExpMsg(-102, "主题订阅失败", topic+":"+e.getMessage()));
            IPushCommonException ce =  new IPushServerException(e1);
            ce.setMyExpCode(-102);
            handleError(appContext, ce);
        }
    }

    @Override
    public void unbindAlias(Context context, String alias) {
        try {
            PushConfig2.dispatch(4,
                    appContext,alias);
        } catch (Exception e) {
            e.printStackTrace();
            Exception e1 = new Exception(IPushCommonException.genExpMsg(-104, "无法绑定别名", e.getMessage()));
            IPushCommonException ce =  new IPushServerException(e1);
            ce.setMyExpCode(-104);
            handleError(appContext, ce);
        }
    }

    @Override
    public void unsubscribeTopic(String topic) {
        Pair<String,Boolean> params = new Pair<>(topic,false);
        try {
            PushConfig2.dispatch(1,
                    appContext,params);
        } catch (Exception e) {
            e.printStackTrace();
            Exception e1 = new Exception(IPushCommonException.genExpMsg(-102, "主题取消订阅失败", topic+":"+e.getMessage()));
            IPushCommonException ce =  new IPushServerException(e1);
            ce.setMyExpCode(-102);
            handleError(appContext, ce);
        }
    }
}
