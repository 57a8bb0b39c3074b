/*
 * Builds SpanProbes for a trace whose id is TraceLogBean.code, derives child spans from a previous
 * span, and closes spans by recording a result and a status before queueing them through
 * FlyLog.sendProbeAsync.
 */
package com.ixrenix.apaas.flylog;

import com.ixrenix.apaas.flylog.probe.SpanProbe;
import com.ixrenix.apaas.flylog.probe.TraceLogBean;
import com.ixrenix.apaas.flylog.probe.TraceParam;

import java.util.HashMap;

public class TraceProbeManager {
    private TraceLogBean TraceLog;
    private FlyLog flyLog;

    public TraceProbeManager(TraceLogBean logBean, FlyLog log) {
        TraceLog = logBean;
        flyLog = log;
    }

    /**
     * A null probe is ignored. end() runs again when the span is sent, so the recorded end time
     * and duration are those of the send call.
     */
    public void logTraceSpanEnd(SpanProbe probe, String result, Boolean success) {
        if (probe == null) {
            return;
        }

        probe.end();
        probe.setAttribute(new HashMap<String, Object>() {{
            put("actionresult", result);
        }});
        // success is unboxed here, so a null value throws NullPointerException after the span has
        // already been ended.
        if (success) {
            probe.setOKStatus();
        } else {
            probe.setErrorStatus();
        }
        flyLog.sendProbeAsync(probe.end());
    }

    /**
     * The child shares prev's trace id, takes prev's spanId as its parent and inherits prev's
     * inherited attributes; a null prev throws.
     */
    public SpanProbe makeNextSpanProbe(String name, SpanProbe prev, String actionParams) {
        TraceParam nextSpan = prev.nextSpan();
        SpanProbe ret = new SpanProbe(name, nextSpan);
        ret.setAttribute(new HashMap<String, Object>() {{
            put("actionParams", actionParams);
        }});
        return ret;
    }

    public SpanProbe makeTraceSpanProbe(String parentSpanId, String name, String actionParams) {
        return new SpanProbe(name, TraceLog.code, parentSpanId).setAttribute(new HashMap<String, Object>() {{
            put("actionParams", actionParams);
        }});
    }


}
