/*
 * Base for the registration steps: each holds a weak client reference and the processor.
 * Subclasses send in register, handle the reply in onRegisterResponse and report their number from
 * getStep.
 */
package com.ixrenix.ipush.core.v4;

import android.content.Context;

import com.ixrenix.ipush.core.IPushProcessor;
import com.ixrenix.ipush.core.http.response.CommonResponse;

import java.lang.ref.WeakReference;

public abstract class RegistStep {

    /**
     * Uses the runtime subclass name, for example "SelfChannelRegister".
     */
    public final String logTag = getClass().getSimpleName();
    public final WeakReference <PushClient2> clientRef;
    public final IPushProcessor processor;

    public RegistStep(PushClient2 client, IPushProcessor processor) {
        this.clientRef = new WeakReference <>(client);
        this.processor = processor;
    }

    abstract public void register(Context context) throws Exception;

    abstract public void onRegisterResponse(Context context, String token, CommonResponse resp) throws Exception;

    abstract public int getStep();

    /**
     * Returns null once the client has been collected.
     */
    public PushClient2 getClient() {
        return clientRef.get();
    }
}
