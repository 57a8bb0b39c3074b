/*
 * Creates child spans. startSpan takes the trace id, span id and extra attributes from a parent
 * span, builds a new SpanProbe under that parent, and stores the action text under actionParams.
 */
package com.ixrenix.ipush.core.exp;

import java.util.HashMap;
import java.util.Map;

public class TraceProbeManager {
    public TraceId traceId;
    public TraceProbeManager(TraceId traceId){
        this.traceId =traceId;
    }

    public SpanProbe startSpan(
            String name,
            SpanProbe parentProbe,
            String actionparams
    ) {
        // parentProbe must not be null. IPushTracer passes the client or root span created in
        // init.
        String traceId = parentProbe.traceId;
        String spanId = parentProbe.spanId;
        HashMap<String, Object> extraAttributes = parentProbe.extraAttributes;
        if (spanId.isEmpty()) {
            spanId = "";
        }
        HashMap<String, Object> attributes = new HashMap<>();
        Map<String, Object> clientAttributes = new HashMap<>();

        // Null parent extras are skipped, so the child starts with no client attributes.
        if (extraAttributes != null) {
            clientAttributes.putAll(extraAttributes);
        }
        SpanProbe probe = new SpanProbe(name, traceId, spanId);
        probe.addAttributes(attributes);
        probe.putAllAttributes(clientAttributes);
        // The double-brace form builds an anonymous HashMap subclass holding the single
        // actionParams entry before it is copied into the span.
        HashMap<String, Object> one = new HashMap<String, Object>() {{
            put("actionParams", actionparams);
        }};

        probe.attributes.putAll(one);
        return probe;
    }
}
