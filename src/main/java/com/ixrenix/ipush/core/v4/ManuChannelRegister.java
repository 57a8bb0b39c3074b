/*
 * Registration step 5, which starts vendor-channel registration and handles the server's answer to
 * the vendor info upload. register first shares the processor through IPushManuHandler and then
 * broadcasts a "regist" request carrying the configured push channel to this app's own package.
 * onRegisterResponse stores the processor's reg id as type 2, and it marks step 2 finished only
 * when that save reports success.
 */
package com.ixrenix.ipush.core.v4;

import android.content.Context;
import android.content.Intent;

import com.ixrenix.ipush.core.IPushManuHandler;
import com.ixrenix.ipush.core.IPushProcessor;
import com.ixrenix.ipush.core.LogBuilder;
import com.ixrenix.ipush.core.data.ErrorCode;
import com.ixrenix.ipush.core.data.IPush4LogAction;
import com.ixrenix.ipush.core.exp.IPush4LogHandler;
import com.ixrenix.ipush.core.exp.IPushTracer;
import com.ixrenix.ipush.core.http.response.CommonResponse;
import com.ixrenix.ipush.manu.ManuMethod;

public class ManuChannelRegister extends RegistStep {

    public ManuChannelRegister(PushClient2 client, IPushProcessor processor) {
        super(client, processor);
    }

    @Override
    public void register(Context context) {
        IPushTracer.logClientAction(logTag, "注册厂商通道", IPush4LogHandler.makeBizLog(logTag, IPush4LogAction.REG, "步骤6:开始注册厂商渠道"));
        // 设置渠道
        IPushTracer.d(logTag, IPush4LogHandler.makeBizLog("IPushClient2", IPush4LogAction.REG, LogBuilder.start("confirm Channel: ").append(PushConfig2.pushChannel).toString()));
        // ManuIdRegistTask later reads the vendor reg id from this shared processor, so it is set
        // before the broadcast goes out.
        IPushManuHandler.getInstance().manuProcessor = processor;
        String channel = PushConfig2.pushChannel;
        IPushTracer.d(logTag, IPush4LogHandler.makeBizLog("MqClientCallback", IPush4LogAction.MSG_ARRIVED, "send manu regist broadcast"));
        Intent intent = new Intent();
        // Limiting the intent to this package keeps other apps from receiving it.
        intent.setPackage(context.getPackageName());
        intent.setAction("com.ixrenix.ipush.manu");
        intent.putExtra("method", ManuMethod.regist);
        intent.putExtra("channel", channel);
        // Only receivers holding a permission named after the package,
        // "<package>.ipush.permission.IPUSH_REGIST", get the broadcast.
        context.sendBroadcast(intent, context.getPackageName() + ".ipush.permission.IPUSH_REGIST");
    }

    @Override
    public void onRegisterResponse(Context context, String token, CommonResponse resp) throws Exception {
        if (resp.getStatus() == ErrorCode.SUCCESS.value) {
            IPushTracer.d(logTag, "步骤6:厂商通道上报回调成功,更新厂商ID");
            // A failed save leaves step 2 unfinished; a failed reply is only logged, and no retry
            // starts here.
            if (PushConfig2.saveRegId(context, 2, processor.getRegId())) {
                PushConfig2.finishStep(context, 2);
            }
        } else {
            IPushTracer.d(logTag, "步骤6:厂商通道上报回调失败");
        }
    }

    @Override
    public int getStep() {
        return 5;
    }
}
