/*
 * Handles Xiaomi push broadcasts delivered to this PushMessageReceiver subclass. Arrived and
 * pass-through messages are logged with a running counter. A clicked message with a "msgid" extra
 * is reported to IPushClient. A pass-through message is rebroadcast as a
 * "com.ixrenix.ipush.PASS_THROUGH_MESSAGE" intent that only receivers holding the app's
 * IPUSH_RECEIVE permission get. A successful "register" result first stores the current time under
 * IPushMiRegistrar's preference keys, then confirms the ID to IPushManuHandler. IPushMiRegistrar
 * reads that time to decide whether to reuse the ID.
 */
package com.ixrenix.ipush.xiaomi;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.google.gson.Gson;
import com.ixrenix.ipush.core.IPushClient;
import com.ixrenix.ipush.core.IPushManuHandler;
import com.ixrenix.ipush.core.data.IPush4LogAction;
import com.ixrenix.ipush.core.exp.IPush4LogHandler;
import com.ixrenix.ipush.core.exp.IPushTracer;
import com.ixrenix.ipush.manu.IPushManuException;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class IPushMiReceiver extends PushMessageReceiver {
    /**
     * A static counter shared by all receiver instances; it starts at 1001 and grows by one per
     * logged arrival or pass-through, so the log shows 1001, 1002 and so on.
     */
    private final static AtomicInteger notiId = new AtomicInteger(1001);
    private static final String TAG = IPushMiReceiver.class.getSimpleName();
    /**
     * Set only on a successful register result; otherwise it stays an empty string.
     */
    String regId = "";

    /**
     * Saves the time as a decimal string of epoch milliseconds in the MI_REG_CONFIG file; apply
     * writes to disk asynchronously.
     */
    private void putString(Context context, String time) {
        context.getSharedPreferences(IPushMiRegistrar.MI_REG_CONFIG, Context.MODE_PRIVATE).edit().putString(IPushMiRegistrar.MI_REG_TIME, time).apply();
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        super.onCommandResult(context, message);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        super.onNotificationMessageArrived(context, message);
        // A null title is logged as an empty string.
        IPushTracer.sd(TAG, IPush4LogHandler.makeChannelLog("IPushMiReceiver", IPush4LogAction.MSG_ARRIVED, "mi recv a msg " + notiId.getAndAdd(1) + " " + (message.getTitle() != null ? message.getTitle() : "")));
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageClicked(context, miPushMessage);
        IPushTracer.sd(TAG, IPush4LogHandler.makeChannelLog("IPushMiReceiver", IPush4LogAction.COMMON, "mi msg clicked : " + miPushMessage.toString()));
        try {
            // If getExtra returns null, the resulting exception is caught below and only logged; a
            // missing "msgid" means no report is sent.
            String msgId = miPushMessage.getExtra().get("msgid");
            if (msgId != null)
                IPushClient.reportClickEvent(context, msgId);
        } catch (Exception ex) {
            IPushTracer.d(TAG, "report mi msg failed " + ex.getMessage());
        }
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        super.onReceivePassThroughMessage(context, message);
        // Reuses the same counter as notification arrivals, so the numbers stay unique across both
        // kinds of message.
        IPushTracer.sd(TAG, IPush4LogHandler.makeChannelLog("IPushMiReceiver", IPush4LogAction.MSG_ARRIVED, "recv a pass through msg " + notiId.getAndAdd(1) + " " + (message.getTitle() != null ? message.getTitle() : "") + " isNotifyed: " + message.isNotified()));
        Intent intent = new Intent();
        intent.setAction("com.ixrenix.ipush.PASS_THROUGH_MESSAGE");
        intent.putExtra("msgType", "passThroughMsg");
        intent.putExtra("msgid", message.getExtra().get("msgid"));
        intent.putExtra("mstTitle", message.getTitle() != null ? message.getTitle() : "");
        intent.putExtra("msgContent", message.getContent() != null ? message.getContent() : "");
        // The whole extras map is serialized to one JSON string, so listeners get every extra, not
        // just the fields copied above.
        intent.putExtra("msgExtra", new Gson().toJson(message.getExtra()));
        // Only receivers holding "<package>.ipush.permission.IPUSH_RECEIVE" get this broadcast, for
        // example "com.example.app.ipush.permission.IPUSH_RECEIVE".
        context.sendBroadcast(intent, context.getPackageName() + ".ipush.permission.IPUSH_RECEIVE");
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        try {
            String command = message.getCommand();
            List<String> arguments = message.getCommandArguments();
            // Takes the first command argument, or null when the list is null or empty; for a
            // register command it holds the regId.
            String cmdArg1 = ((arguments != null && !arguments.isEmpty()) ? arguments.get(0) : null);

            IPushTracer.sd(TAG, IPush4LogHandler.makeChannelLog("IPushMiReceiver", IPush4LogAction.REG, "Mi receive register result: " + (cmdArg1 != null ? cmdArg1 : "")));

            // Only "register" commands change state here; other commands are ignored.
            if ("register".equals(command)) {
                if (message.getResultCode() == 0) {
                    regId = cmdArg1;
                    // The timestamp is written before confirmManuId, so a register call within
                    // DELAY_TIME of this moment reuses the stored ID.
                    putString(context, String.valueOf(System.currentTimeMillis()));
                    IPushManuHandler.getInstance().confirmManuId(regId);
                } else {
                    IPushTracer.sd(TAG, IPush4LogHandler.makeChannelLog("IPushMiReceiver", IPush4LogAction.REG, "Mi register failed: " + message.getResultCode() + " " + message.getReason()));
                    // The message is "code reason", for example "70000001 null" when the SDK gives
                    // no reason.
                    IPushManuException exp = new IPushManuException(new Exception(message.getResultCode() + " " + message.getReason()));
                    IPushManuHandler.getInstance().onError(exp);
                }
            } else {
                message.getReason();
            }
        } catch (Exception ex) {
            // Any failure is printed and logged only; neither confirmManuId nor onError is reached
            // after it.
            ex.printStackTrace();
            IPushTracer.se(TAG, "IPush mi register error\n" + ex.getMessage());
        }
    }
}
