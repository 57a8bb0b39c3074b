/*
 * Sits between the processor and the app's listener. Reg-id and error events are reposted through
 * handler.post, so the app's listener runs on that Handler's thread. A vendor id is first passed
 * to ManuIdRegistTask, which receives this object and the id.
 */
package com.ixrenix.ipush.core.v4;

import android.os.Handler;

import com.ixrenix.ipush.core.IPushEventListener;

/**
 * The processor's listener: hands the reg id and errors to the app's listener on the main thread, and
 * submits a vendor channel's id to the server (ManuIdRegistTask) before the app hears of it.
 */
public class PushClientHolder implements IPushEventListener {
    public final IPushClientV4Impl client;
    public final Handler handler;
    public final IPushEventListener listener;

    public PushClientHolder(IPushClientV4Impl client, Handler handler, IPushEventListener listener) {
        this.client = client;
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void onReceiveXwId(String xwId) {
        handler.post(() -> listener.onReceiveXwId(xwId));
    }

    @Override
    public void onRecvManuId(String manuId) {
        // The app's listener is not called here; this method only starts ManuIdRegistTask.
        new ManuIdRegistTask(this, manuId).execute();
    }

    @Override
    public void failedHandler(int code, Exception e) {
        handler.post(() -> listener.failedHandler(code, e));
    }
}
