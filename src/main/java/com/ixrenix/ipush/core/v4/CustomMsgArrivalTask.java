/*
 * Handles a custom message payload in two stages: doInBackground hands the raw payload to the
 * outer client's clientImpl.handleCustomMsg. Then onPostExecute, only when that returned true,
 * sends a state report for the parsed message id and gives the payload to the registered
 * NotificationHelper.
 */
package com.ixrenix.ipush.core.v4;

import android.content.Context;

import com.ixrenix.ipush.core.LogBuilder;
import com.ixrenix.ipush.core.custom.NotificationHelper;
import com.ixrenix.ipush.core.data.IPush4LogAction;
import com.ixrenix.ipush.core.data.IPushCustomMsg;
import com.ixrenix.ipush.core.exp.IPush4LogHandler;
import com.ixrenix.ipush.core.exp.IPushTracer;
import com.ixrenix.ipush.core.thread.BackgroundTask;
import com.google.gson.Gson;

public class CustomMsgArrivalTask extends BackgroundTask<String, Boolean> {

    public final PushClient2.ClientRef innerClient;

    public final String payload;

    public final Context context;

    public CustomMsgArrivalTask(PushClient2.ClientRef client, String payload, Context context, String TAG) {
        this.innerClient = client;
        this.payload = payload;
        this.context = context;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onPostExecute(Boolean result) {
        if (result) {
            // The client callback must be an IPushClientV4Impl. This cast sits outside the try, so
            // a ClassCastException is not caught by it.
            IPushClientV4Impl clientImpl4 = (IPushClientV4Impl) innerClient.callback;
            try {
                // Parsing comes first, so a payload that is not valid IPushCustomMsg JSON throws
                // here. The catch below logs it, and neither the state report nor the helper
                // callback happens.
                clientImpl4.sendStateReport(new Gson().fromJson(payload, IPushCustomMsg.class).getMsgId());
                NotificationHelper notificationHelper = clientImpl4.customMsgHandler;
                // The helper is optional; without one only the state report is sent.
                if (notificationHelper != null) {
                    notificationHelper.onCustomMsgArrived(context, payload);
                }
            } catch (Exception e) {
                IPushTracer.sd("IPushClientImpl4", IPush4LogHandler.makeBizLog("IPushClient2", IPush4LogAction.MSG_ARRIVED,
                        LogBuilder.start("parse msg failed:").append(e.getMessage()).append("|")
                                .append(e.getCause()).toString()));
            }
        }
    }

    @Override
    public Boolean doInBackground(String... strings) {
        // The varargs are not read; the payload given to the constructor is what gets handled, and
        // its boolean result decides whether onPostExecute does anything.
        return innerClient.outer.clientImpl.handleCustomMsg(payload);
    }
}
