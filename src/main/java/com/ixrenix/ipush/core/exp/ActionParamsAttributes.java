/*
 * A map holding one entry: the given text under actionParams, ready to merge into a span's
 * attributes.
 */
package com.ixrenix.ipush.core.exp;

import java.util.HashMap;

public  class ActionParamsAttributes extends HashMap<String, Object> {
    public ActionParamsAttributes(TraceProbeManager traceProbeManager,String actionparams) {
        put("actionParams",actionparams);
    }
}
