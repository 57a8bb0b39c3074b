/*
 * Registration step that settles which vendor push channel to use. register does not contact the
 * server. It stores a fixed supported list with XIAOMI as default in
 * PushConfig2.supportChannelResp, normalizes PushConfig2.pushChannel against it, and starts step
 * 3. onRegisterResponse instead takes the list from a server reply, setting supportChannelResp to
 * it or to null when the data is empty. It starts step 3 on success or throws the reply's message
 * on failure.
 */
package com.ixrenix.ipush.core.v4;

import android.content.Context;

import com.ixrenix.ipush.core.IPushProcessor;
import com.ixrenix.ipush.core.biz.SupportChannelResp;
import com.ixrenix.ipush.core.data.ErrorCode;
import com.ixrenix.ipush.core.data.IPush4LogAction;
import com.ixrenix.ipush.core.exp.IPush4LogHandler;
import com.ixrenix.ipush.core.exp.IPushTracer;
import com.ixrenix.ipush.core.http.response.CommonResponse;
import com.ixrenix.ipush.core.utils.DeviceIdUtil;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

public class SupportChannelTask extends RegistStep {

    public SupportChannelTask(PushClient2 client, IPushProcessor processor) {
        super(client, processor);
    }

    @Override
    public int getStep() {
        return 2;
    }

    @Override
    public void register(Context context) throws Exception {
        IPushTracer.logClientAction("GetSupportList", "获取通道", IPush4LogHandler.makeBizLog("GetSupportList", IPush4LogAction.REG, "步骤3:获取配置的通道"));


        //直接本地设置
        SupportChannelResp supportChannelResp = new SupportChannelResp();
        supportChannelResp.setSupportChannelList(Arrays.asList("XIAOMI", "HUAWEI", "OPPO", "VIVO", "MEIZU", "HONOR"));
        supportChannelResp.setDefaultChannel("XIAOMI");
        PushConfig2.supportChannelResp = supportChannelResp;

        //校验用户选择的通道: 未知通道使用默认通道, 不在支持列表中则置空
        String pushChannel = PushConfig2.pushChannel;
        List<String> supportChannelList = PushConfig2.supportChannelResp.getSupportChannelList();
        String selectedChannel;
        try {
            // Switching on a null pushChannel throws NullPointerException, which the catch below
            // prints and rethrows. The five vendors listed first pass through unchanged, and any
            // other value becomes XIAOMI.
            switch (pushChannel) {
                case "XIAOMI":
                case "OPPO":
                case "VIVO":
                case "MEIZU":
                case "HUAWEI":
                    break;
                case "HONOR":
                    // HONOR stays only on a magicOS ROM whose version starts with MagicOS_ and
                    // whose first character after that prefix is a digit of 7 or more. For
                    // example, MagicOS_7.0 gives 7 and keeps HONOR, while MagicOS_6.1 gives 6 and
                    // falls back to HUAWEI. A non-digit first character throws
                    // NumberFormatException, which is rethrown below.
                    if (DeviceIdUtil.getRomType().equals("magicOS")) {
                        String romVersion = DeviceIdUtil.getRomVersion();
                        if (romVersion.startsWith("MagicOS_") && Integer.parseInt(romVersion.replace("MagicOS_", "").substring(0, 1)) >= 7) {
                            pushChannel = "HONOR";
                        } else {
                            pushChannel = "HUAWEI";
                        }
                    } else {
                        pushChannel = "HUAWEI";
                    }
                    break;
                default:
                    pushChannel = "XIAOMI";
                    break;
            }
            // Every value the switch can leave is in the list set above, so the empty string only
            // results if that list changes.
            selectedChannel = supportChannelList.contains(pushChannel) ? pushChannel : "";
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        PushConfig2.pushChannel = selectedChannel;
        IPushTracer.recordActionOut("GetSupportList", IPush4LogHandler.makeBizLog("GetSupportList", IPush4LogAction.REG, "步骤3:获取可用的配置通道成功(本地设置)"),
                true);
        // Step 3 follows this step, whose getStep value is 2.
        PushConfig2.startStep(3, context);
    }

    @Override
    public void onRegisterResponse(Context context, String token, CommonResponse response) throws Exception {
        if (response.getStatus() == ErrorCode.SUCCESS.value) {
            String supportChannelListStr = response.getData();
            if (supportChannelListStr == null || supportChannelListStr.isEmpty()) {
                // Empty reply data clears the channel list to null instead of keeping the previous
                // one.
                PushConfig2.supportChannelResp = null;
            } else {
                SupportChannelResp supportChannelResp = new Gson().fromJson(supportChannelListStr, SupportChannelResp.class);
                PushConfig2.supportChannelResp = supportChannelResp;
            }
            IPushTracer.recordActionOut("GetSupportList", IPush4LogHandler.makeBizLog("GetSupportList", IPush4LogAction.REG, "步骤3:获取可用的配置通道成功"),
                    true);
            PushConfig2.startStep(3, context);
        } else {
            IPushTracer.recordActionOut("GetSupportList", IPush4LogHandler.makeBizLog("GetSupportList", IPush4LogAction.REG, "步骤3:获取可用的配置通道失败"),
                    false);
            throw new Exception(response.getMsg());
        }
    }
}
