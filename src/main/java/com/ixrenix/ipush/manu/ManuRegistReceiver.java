/*
 * Handles broadcasts for a phone-maker push channel: the "method" extra picks either channel
 * registration or a click report. Registration goes ahead only when the "channel" extra equals
 * ManuTag and both isSupport and the subclass's checkVersion pass. registerManu then runs on a new
 * thread. Its failures go to IPushManuHandler's onError when checkHandlerAviable is true;
 * otherwise they are only logged.
 */
package com.ixrenix.ipush.manu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixrenix.ipush.core.IPushManuHandler;
import com.ixrenix.ipush.core.IPushRegistrar;
import com.ixrenix.ipush.core.LogBuilder;
import com.ixrenix.ipush.core.exp.IPushTracer;
import com.ixrenix.ipush.core.utils.DeviceUtil;

/**
 * 厂商静默推送注册广播
 */
public abstract class ManuRegistReceiver extends BroadcastReceiver implements IPushRegistrar {
    private final static String LOG_TAG = "ManuRegist";

    /**
     * 获取当前厂商
     * @return 当前厂商
     */
    public String getThizManu(){
        return DeviceUtil.INSTANCE.getManufacturer();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A missing extra makes the switch throw a NullPointerException, and an extra of
            // another type makes the cast throw. The catch below turns every such failure into a
            // debug log line, so a bad broadcast never crashes the receiver.
            ManuMethod method = (ManuMethod) intent.getSerializableExtra("method");
            switch (method){
                case regist:
                    registManuChannel(context,intent);
                    break;
                case clickReport:
                    revClickAction(context, intent);
                    break;
                default:throw new Exception("no method fitted");
            }
        }catch (Exception e){
            IPushTracer.d(LOG_TAG, LogBuilder.start("rev unsupported manu method ").append(e.getMessage()).toString());
        }
    }

    /**
     * 判断版本
     * @return ok or not
     */
    public abstract boolean checkVersion();

    private void checkSupport(Context context){
        try {
            if(!isSupport(context)||!checkVersion()) {
                // When the handler is not available, an unsupported device is skipped with no log
                // at all.
                if (IPushManuHandler.getInstance().checkHandlerAviable())
                IPushManuHandler.getInstance().onError(new IPushManuException(new Exception("厂商通道不支持")));
                return ;
            }
            // register runs on an untracked new thread, so the broadcast callback returns without
            // waiting for it. Failures are handled inside registerManu.
            Runnable runnable=()->registerManu(this,context);
            new Thread(runnable).start();
        }catch (Exception e){
            IPushTracer.d(LOG_TAG, LogBuilder.start("checkSupport failed: ").append(e.getMessage()).toString());
        }
    }

    private void registManuChannel(Context context, Intent intent){
        String channel = intent.getStringExtra("channel");
        // A null, empty or non-matching channel ignores the broadcast.
        if(channel!=null && !channel.isEmpty()&&channel.equals( ManuTag )){
           checkSupport(context);
        }
    }

    private void revClickAction(Context context,Intent intent){
        if(!isSupport(context))
            return;
        clickReport(context,intent);
    }

    /**
     * 静默注册
     * @param receiver 注册接收器
     * @param context app 上下文
     */
    public static void registerManu(ManuRegistReceiver receiver, Context context) {
        try {
            // This is set before register, so the handler already holds this receiver even if
            // register throws.
            IPushManuHandler.getInstance().currentRegistrar = receiver;
            receiver.register(context);
        } catch (Error e) {
            // Errors are only printed and logged, never passed to the handler's onError.
            e.printStackTrace();
            IPushTracer.d(LOG_TAG, "registerManuFailed and error: " +e.getMessage());
        } catch (Exception e) {
            if(IPushManuHandler.getInstance().checkHandlerAviable())
            IPushManuHandler.getInstance().onError(new IPushManuException(e));
            else
                 IPushTracer.d(LOG_TAG, LogBuilder.start("registerManuFailed and processor is null : ").append(e.getMessage()).toString());
        }
    }
    public String ManuTag="";
}
