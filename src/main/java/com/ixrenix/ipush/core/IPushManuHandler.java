/*
 * Holds a process-wide singleton through which vendor-channel code hands a reg id or an error to
 * the processor of the running registration. Both calls are dropped silently while no processor is
 * set.
 */
package com.ixrenix.ipush.core;

import com.ixrenix.ipush.manu.IPushManuException;

/**
 * Links the vendor channels to the client: the registrar in use, and the processor of the running
 * registration, which gets the vendor's reg id or error.
 */
public class IPushManuHandler {
    private static final IPushManuHandler INSTANCE = new IPushManuHandler();

    public IPushRegistrar currentRegistrar;
    /**
     * Setting or clearing this field decides which registration, if any, gets the next vendor
     * result.
     */
    public IPushProcessor manuProcessor;

    public static IPushManuHandler getInstance() {
        return INSTANCE;
    }

    /**
     * A registration is running (step 5 set its processor).
     */
    public boolean checkHandlerAviable() {
        return manuProcessor != null;
    }

    public void confirmManuId(String regId) {
        if (checkHandlerAviable()) {
            manuProcessor.confirmManuRegistSucceed(regId);
        }
    }

    public void onError(IPushManuException e) {
        if (checkHandlerAviable()) {
            manuProcessor.onError(e);
        }
    }
}
