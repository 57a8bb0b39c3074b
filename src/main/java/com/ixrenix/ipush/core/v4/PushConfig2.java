/*
 * Process-wide static state that the v4 classes read and write directly; nothing here belongs to
 * an instance. Registration steps and handlers are found by number with a linear scan. Reg ids are
 * saved in the "ipush" preferences under a slot index into REG_ID_KEYS. recordState sends the app
 * a broadcast that requires a permission.
 */
package com.ixrenix.ipush.core.v4;

import android.content.Context;
import android.content.Intent;

import com.ixrenix.ipush.core.IPushUserActionListener;
import com.ixrenix.ipush.core.biz.SupportChannelResp;
import com.ixrenix.ipush.core.exp.IPushTracer;
import com.ixrenix.ipush.core.utils.DeviceUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client's shared state: app credentials and ids, the registration steps and the request
 * handlers by type, the saved reg ids (slot 1 the self channel's, slot 2 a vendor channel's) and the
 * command-result broadcast.
 */
public class PushConfig2 {
    public static String appId;
    public static String appKey;
    public static String xwRegId;
    public static String deviceCode;
    /**
     * The device's brand until step 2 maps it to the channel to use.
     */
    public static String pushChannel = DeviceUtil.INSTANCE.getManufacturer();
    public static String channelId;
    public static String badgeClass = DeviceUtil.INSTANCE.getManufacturer();
    /**
     * registered gates every send in StateHandler and DeviceInfoHandler. PushClient2 clears
     * connecting and sets started once its connect succeeds.
     */
    public static boolean registered;
    public static boolean started;
    public static boolean connecting;
    public static int retryTimes;
    public static int regRetryCount;
    public static SupportChannelResp supportChannelResp;
    /**
     * Copy-on-write lists, so the worker thread can iterate over them while another thread adds
     * steps or handlers.
     */
    public static final List<RegistStep> regSteps = new CopyOnWriteArrayList<>();
    public static final List<MsgHandler> handlers = new CopyOnWriteArrayList<>();

    /**
     * Indexed by slot; index 0 is left empty so slots 1 and 2 need no offset.
     */
    private static final String[] REG_ID_KEYS = {null, "xw_reg_id", "manu_reg_id"};

    public static void addRegStep(RegistStep step) {
        regSteps.add(step);
    }

    public static void addHandler(MsgHandler handler) {
        handlers.add(handler);
    }

    public static MsgHandler getHandler(int type) {
        for (MsgHandler handler : handlers) {
            // The first handler with the type wins, so adding a second handler of the same type
            // has no effect on lookup.
            if (handler.getType() == type) {
                return handler;
            }
        }
        return null;
    }

    /**
     * Hands msg to the handler of type; false when there is none (the client is not started).
     */
    public static boolean dispatch(int type, Context context, Object msg) throws Exception {
        MsgHandler handler = getHandler(type);
        if (handler == null) {
            return false;
        }
        handler.process(context, msg);
        return true;
    }

    public static boolean dispatch(int type, Context context, Object msg, IPushUserActionListener listener) throws Exception {
        MsgHandler handler = getHandler(type);
        if (handler == null) {
            return false;
        }
        handler.processWithListener(context, msg, listener);
        return true;
    }

    /**
     * Runs registration step number step (2 to 5).
     */
    public static void startStep(int step, Context context) throws Exception {
        // Every step with that number runs, in the order it was added; if no step matches, nothing
        // happens.
        for (RegistStep regStep : regSteps) {
            if (regStep.getStep() == step) {
                regStep.register(context);
            }
        }
    }

    /**
     * The server confirmed the id saved in slot.
     */
    public static void finishStep(Context context, int slot) {
        // Only logs the id now saved in that slot, or an empty string when none is saved.
        IPushTracer.sd("PushConfig2", "regist slot " + slot + " finished: " + context.getSharedPreferences("ipush", Context.MODE_PRIVATE).getString(REG_ID_KEYS[slot], ""));
    }

    public static boolean saveRegId(Context context, int slot, String regId) {
        // A null or empty id is refused without touching storage; otherwise the result is whether
        // commit succeeded.
        if (regId == null || regId.isEmpty()) {
            return false;
        }
        return context.getSharedPreferences("ipush", Context.MODE_PRIVATE).edit().putString(REG_ID_KEYS[slot], regId).commit();
    }

    /**
     * True when regId is the one saved (so already submitted) in slot.
     */
    public static boolean checkRegIdCache(Context context, String regId, int slot) {
        // An empty regId never matches, so an unsaved slot, which reads as "", is never taken as
        // cached.
        return regId != null && !regId.isEmpty()
                && regId.equals(context.getSharedPreferences("ipush", Context.MODE_PRIVATE).getString(REG_ID_KEYS[slot], ""));
    }

    public static void clearData(Context context, int slot) {
        context.getSharedPreferences("ipush", Context.MODE_PRIVATE).edit().remove(REG_ID_KEYS[slot]).commit();
    }

    /**
     * Tells the app's IPushMsgReceiver the result of a command (IPushMsgReceiver "commandResult").
     */
    public static void recordState(Context context, String command, int code, String extra, String reason) {
        Intent intent = new Intent("com.ixrenix.ipush.NOTI_MESSAGE");
        intent.putExtra("msgType", "commandResult");
        intent.putExtra("command", command);
        intent.putExtra("code", code);
        intent.putExtra("extra", extra);
        intent.putExtra("reason", reason);
        // Only receivers that hold the package-specific permission get the broadcast; for example,
        // the package com.example.app needs com.example.app.ipush.permission.IPUSH_RECEIVE.
        context.sendBroadcast(intent, context.getPackageName() + ".ipush.permission.IPUSH_RECEIVE");
    }
}
