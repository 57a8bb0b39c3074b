/*
 * Base broadcast receiver that dispatches on the intent's "msgType" extra. Normal and pass-through
 * messages are parsed by processor and passed to callbacks, and command results are packed into an
 * IPushCommandMessage. onReceive is final, so subclasses can change behaviour only through the
 * callbacks. The pass-through and command callbacks are abstract, while the normal-message
 * callback does nothing by default.
 */
package com.ixrenix.ipush.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixrenix.ipush.core.data.ErrorCode;
import com.ixrenix.ipush.core.data.IPushCommandMessage;
import com.ixrenix.ipush.core.data.IPushMessage;
import com.ixrenix.ipush.core.exp.IPushTracer;

public abstract class IPushMsgReceiver extends BroadcastReceiver {

    /**
     * Public and non-final, so a subclass can replace the parser used for both message kinds.
     */
    public MessageParser processor = new MessageParser();

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // A missing extra becomes "", which matches no case, so the intent is ignored;
            // "msgOnClick" is accepted but produces no callback.
            String msgType = intent.hasExtra("msgType") ? intent.getStringExtra("msgType") : "";
            switch (msgType) {
                case "normalMsg":
                    IPushMessage msg = processor.parseMessage(intent);
                    IPushTracer.traceAction("接收普通信息", msg.id + " " + msg.title);
                    onNotifyMessageArrived(context, msg);
                    break;
                case "msgOnClick":
                    break;
                case "passThroughMsg":
                    msg = processor.parseMessage(intent);
                    IPushTracer.traceAction("接收透传信息", msg.id + " " + msg.title);
                    onNotifyPassThroughMessageArrived(context, msg);
                    break;
                case "commandResult":
                    // A missing code defaults to the success value, and any other number becomes
                    // ERROR. Missing command, reason or extra strings become "".
                    IPushCommandMessage commandMsg = new IPushCommandMessage(intent.hasExtra("command") ? intent.getStringExtra("command") : "",
                            intent.getIntExtra("code", ErrorCode.SUCCESS.value) == ErrorCode.SUCCESS.value ? ErrorCode.SUCCESS : ErrorCode.ERROR,
                            intent.hasExtra("reason") ? intent.getStringExtra("reason") : "",
                            intent.hasExtra("extra") ? intent.getStringExtra("extra") : "");

                    onCommandResult(context, commandMsg);
                    break;
            }
        }
    }

    /**
     * 透传消息回调函数。
     */
    public abstract void onNotifyPassThroughMessageArrived(Context context, IPushMessage msg);

    public abstract void onCommandResult(Context context, IPushCommandMessage msg);

    /**
     * 普通信息回调函数。
     */
    public void onNotifyMessageArrived(Context context, IPushMessage msg) {

    }
}
