/*
 * Records one tracing span: trace and span ids, parent id, name, attributes, events, status and
 * timing. The start comes from the nanosecond timestamp taken in Probe's constructor. end() fixes
 * the end and the duration and returns a SendProbeCallback that yields this same span for FlyLog.
 * nextSpan() hands the trace id, this span's id and the inherited attributes to a child.
 * properties() turns each throwable held by an exception event into type, message and stack-trace
 * strings before the span is serialised.
 */
package com.ixrenix.apaas.flylog.probe;

import com.ixrenix.apaas.flylog.SendProbeCallback;
import com.ixrenix.apaas.flylog.utils.AnchoredClock;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SpanProbe extends Probe {
    private String traceId;
    public String spanId;
    private String parentSpanId;
    private String name;
    private HashMap<String, Object> attributes = new HashMap<>();
    private ArrayList<HashMap<String, Object>> events = new ArrayList<>();
    private SpanProbe.StatusCode statusCode = SpanProbe.StatusCode.UNSET;
    /**
     * Field initialisers run after the superclass constructor, so epochNanos is already set when
     * start copies it.
     */
    private long start = epochNanos;
    private long end = 0;
    private long duration = 0;
    private HashMap<String, Object> inheritAttributes = null;

    public SpanProbe(String name, TraceParam param) {
        this(name, param.getTraceId(), param.parentSpanId);
        this.setAttribute(param.attributes);
        this.setInheritAttribute(param.inheritAttributes);
    }

    public SpanProbe(String name, String traceId, String parentSpanId) {
        this.name = name;
        this.traceId = traceId;
        // A dash-free UUID has 32 hex characters, and substring(16) keeps the last 16 as the span
        // id.
        String fakeId = UUID.randomUUID().toString().replace("-", "");
        this.spanId = fakeId.substring(fakeId.length() / 2);
        // A null parent is stored as an empty string, so the serialised parentspanid is never
        // null.
        if (parentSpanId == null) {
            this.parentSpanId = "";
        } else {
            this.parentSpanId = parentSpanId;
        }
    }

    // 添加事件
    public SpanProbe addEvent(String name, Map<String, Object> attributes) {
        // A null attribute map becomes an empty one; each event records its name, the current
        // nanosecond time and its attributes.
        Map<String, Object> finalAttribute = attributes == null ? new HashMap<>() : attributes;
        events.add(new HashMap<String, Object>() {{
            put("name", name);
            put("epochnanos", AnchoredClock.clock.getNowNS());
            put("attributes", finalAttribute);
        }});
        return this;
    }

    public SpanProbe addLog(String info) {
        this.addEvent("log", new HashMap<String, Object>() {{
            put("message", info);
        }});
        return this;
    }

    public SendProbeCallback end() {
        end = AnchoredClock.clock.getNowNS();
        // Duration is in nanoseconds; each call to end() overwrites both the end time and the
        // duration.
        duration = end - start;
        SpanProbe that = this;

        // The callback returns this same object, so changes made after end() and before make()
        // still appear in the output.
        return () -> {
            return that;
        };
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public TraceParam nextSpan() {
        return new TraceParam(traceId, spanId, null, inheritAttributes);
    }

    @Override
    public Map<String, Object> properties() {
        Map<String, Object> param = new HashMap<>();
        param.put("traceid", traceId);
        param.put("spanid", spanId);
        param.put("parentspanid", parentSpanId);
        param.put("name", name);
        param.put("events", events);
        param.put("attributes", attributes);
        param.put("statuscode", statusCode.name());
        param.put("statusmessage", "");
        param.put("startepochnanos", start);
        param.put("endepochnanos", end);
        param.put("duration", this.duration);
        try {
            for (HashMap event : events) {
                // The name is compared by identity, which matches events added by recordException
                // because they use the same "exception" string literal.
                if (event.get("name") == "exception" && event.get("attributes") != null && event.get("attributes") instanceof Map && ((Map) event.get("attributes")).get("throwable") != null) {
                    Throwable tr = (Throwable) ((Map) event.get("attributes")).get("throwable");
                    Map<String, String> logitem = new HashMap<>();
                    try {
                        logitem.put("exception.type", tr.getClass().getCanonicalName() != null ? tr.getClass().getCanonicalName() : "");
                        logitem.put("exception.message", tr.getMessage() != null ? tr.getMessage() : "");
                        StringWriter writer = new StringWriter();
                        PrintWriter printer = new PrintWriter(writer);
                        tr.printStackTrace(printer);
                        logitem.put("exception.stacktrace", writer.toString());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // The event's attribute map is replaced in place, so on later calls the event
                    // holds no throwable and is skipped.
                    event.put("attributes", logitem);
                }
            }
        } catch (Throwable e) {
            // A failure while converting exceptions is reported as a "throwable" string entry
            // instead of dropping the span.
            param.put("throwable", e.toString());
        }
        return param;
    }

    // 添加异常
    public SpanProbe recordException(String reason) {
        this.addEvent("exception", new HashMap<String, Object>() {{
            put("throwable", new Throwable(reason));
        }});
        return this;
    }

    public SpanProbe setAttribute(Map<String, Object> attributes) {
        this.attributes.putAll(attributes);
        return this;
    }

    public SpanProbe setErrorStatus() {
        return this.setStatusCode(SpanProbe.StatusCode.ERROR);
    }

    /**
     * Inherited attributes are applied to this span as well, and nextSpan() passes them on to
     * every child span.
     */
    public SpanProbe setInheritAttribute(Map<String, Object> attributes) {
        if (inheritAttributes == null) {
            inheritAttributes = new HashMap<>();
        }
        inheritAttributes.putAll(attributes);
        setAttribute(attributes);
        return this;
    }

    public SpanProbe setOKStatus() {
        return this.setStatusCode(SpanProbe.StatusCode.OK);
    }

    public SpanProbe setStatusCode(StatusCode statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    @Override
    public String type() {
        return "span";
    }

    public enum StatusCode {
        UNSET, OK, ERROR
    }
}
