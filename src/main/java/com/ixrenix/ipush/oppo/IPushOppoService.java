/*
 * Receives HeytapPush result callbacks and passes the registration outcome to the shared
 * IPushManuHandler. A successful registration hands the ID to confirmManuId. A failed registration
 * or an SDK error wraps the code and message in an IPushManuException and passes it to onError.
 * The unregister, push-status and push-time callbacks do nothing, and the notification-status
 * callback only logs. Exceptions raised while forwarding are caught and logged, so they do not
 * propagate back into the SDK's callback.
 */
package com.ixrenix.ipush.oppo;

import com.heytap.msp.push.callback.ICallBackResultService;
import com.ixrenix.ipush.core.IPushManuHandler;
import com.ixrenix.ipush.core.data.IPush4LogAction;
import com.ixrenix.ipush.core.exp.IPush4LogHandler;
import com.ixrenix.ipush.core.exp.IPushTracer;
import com.ixrenix.ipush.manu.IPushManuException;

public class IPushOppoService implements ICallBackResultService {

    private static final String TAG = IPushOppoService.class.getSimpleName();

    @Override
    public void onRegister(int resultCode, String regedId, String packageName, String miniPackageName) {
        try {
            // Result code 0 is the only success case. On failure the regedId argument is logged
            // and reported as the message.
            if (resultCode == 0) {
                IPushTracer.d(TAG, IPush4LogHandler.makeChannelLog("IPushOppoService", IPush4LogAction.REG, "oppo get id succeed: " + regedId));
                IPushManuHandler.getInstance().confirmManuId(regedId);
            } else {
                IPushTracer.d(TAG, IPush4LogHandler.makeChannelLog("IPushOppoService", IPush4LogAction.REG, "oppo error code is " + resultCode + " msg is :" + regedId));
                // The error text is the code, a space, then regedId, or an empty string when
                // regedId is null; code 14 with a null ID gives "14 ".
                IPushManuHandler.getInstance().onError(new IPushManuException(new Exception(resultCode + " " + (regedId == null ? "" : regedId))));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            IPushTracer.se(TAG, "oppo onregister exception\n" + ex.getMessage());
        }
    }

    @Override
    public void onUnRegister(int responseCode, String packageName, String miniPackageName) {

    }

    @Override
    public void onGetPushStatus(int responseCode, int status) {

    }

    @Override
    public void onSetPushTime(int responseCode, String pushTime) {

    }

    @Override
    public void onError(int errCode, String errorMsg, String packageName, String miniPackageName) {
        try {
            IPushTracer.d(TAG, IPush4LogHandler.makeChannelLog("IPushOppoService", IPush4LogAction.REG, "oppo error code is " + errCode + " msg is :" + errorMsg));
            // Uses the same "code message" format as a failed onRegister, so both error paths
            // reach onError in the same shape.
            IPushManuHandler.getInstance().onError(new IPushManuException(new Exception(errCode + " " + (errorMsg == null ? "" : errorMsg))));
        } catch (Exception ex) {
            ex.printStackTrace();
            IPushTracer.se(TAG, "oppo register onerror exp\n" + ex.getMessage());
        }
    }

    @Override
    public void onGetNotificationStatus(int resultCode, int status) {
        // The status counts as normal only when both the result code and the status are 0; any
        // other pair is logged as an error. The log text, in Chinese, reads "notification status
        // normal" or "notification status error".
        if (resultCode == 0 && status == 0) {
            IPushTracer.d(TAG, IPush4LogHandler.makeChannelLog("IPushOppoService", IPush4LogAction.COMMON, "oppo 通知状态正常 code: " + resultCode + " status: " + status));
        } else {
            IPushTracer.d(TAG, IPush4LogHandler.makeChannelLog("IPushOppoService", IPush4LogAction.COMMON, "oppo 通知状态错误 code: " + resultCode + " status: " + status));
        }
    }
}
