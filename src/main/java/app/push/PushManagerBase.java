/*
 * No-op base whose hooks PushManager overrides; start is the fixed entry point that calls
 * startPush with auth true.
 */
package app.push;

import android.content.Context;

public class PushManagerBase {
    public PushManagerBase(Context context) {

    }
    public void bindAlias(String alias) {
    }

    public final void start() {
        startPush(true);
    }

    public void startPush(boolean loginAuthResult) {
    }

    public void reportClick(String msgId) {
    }
}
