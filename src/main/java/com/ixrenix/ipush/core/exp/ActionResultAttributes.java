/*
 * A map holding one entry: the given text under actionresult, merged into a span when its action
 * ends.
 */
package com.ixrenix.ipush.core.exp;

import java.util.HashMap;

public  class ActionResultAttributes extends HashMap<String, Object> {
    public ActionResultAttributes(TraceProbeManager traceProbeManager, String actionresult) {
        put("actionresult", actionresult);
    }
}
