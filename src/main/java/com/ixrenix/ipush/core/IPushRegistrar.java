/*
 * Contract for a vendor push channel: a support check, register and unregister. Click reporting
 * does nothing by default, and getRegId reads the shared manu processor's id, returning "" when
 * the handler is unavailable.
 */
package com.ixrenix.ipush.core;

import android.content.Context;
import android.content.Intent;

public interface IPushRegistrar {


    boolean isSupport(Context ctx);

    void register(Context ctx) throws Exception;

    void unregister(Context ctx);

    default void clickReport(Context ctx,Intent intent){

    }

    default String getRegId(){

        if(IPushManuHandler.getInstance().checkHandlerAviable()){
            return IPushManuHandler.getInstance().manuProcessor.getRegId();
        }
        return "";
    }

}
