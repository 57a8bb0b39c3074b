// Stands in for the vivo push SDK's query listener (com.vivo.push.listener, not served): the answer
// to a query such as getRegId, or its failure code.
package com.vivo.push.listener;

public interface IPushQueryActionListener {
  void onSuccess(String result);

  void onFail(Integer errorCode);
}
