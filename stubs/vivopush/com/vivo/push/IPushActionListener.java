// Stands in for the vivo push SDK's action listener (com.vivo.push, not served): the state an
// action such as turnOnPush ended in, 0 on success.
package com.vivo.push;

public interface IPushActionListener {
  void onStateChanged(int state);
}
