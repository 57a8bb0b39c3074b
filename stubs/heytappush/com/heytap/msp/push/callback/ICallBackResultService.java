// Stands in for the HeyTap (OPPO) push SDK's result callback (com.heytap.msp.push.callback, not
// served): the results of register and the other push calls.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
  void onRegister(int responseCode, String registerID, String packageName, String miniPackageName);

  void onUnRegister(int responseCode, String packageName, String miniPackageName);

  void onGetPushStatus(int responseCode, int status);

  void onSetPushTime(int responseCode, String pushTime);

  void onError(int errorCode, String message, String packageName, String miniPackageName);

  void onGetNotificationStatus(int responseCode, int status);
}
