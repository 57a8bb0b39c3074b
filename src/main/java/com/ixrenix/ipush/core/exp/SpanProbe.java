/*
 * Records one tracing span and turns it into the attribute map that LogDispatcher sends. The
 * constructor sets the name, trace id and parent id and makes a random span id. The start time
 * comes from the inherited startEpochNanos, and callers fill attributes, events and status before
 * finish. getAttributes builds a fresh map on every call but puts in the same events and
 * attributes collections.
 */
package com.ixrenix.ipush.core.exp;

import com.ixrenix.apaas.flylog.utils.AnchoredClock;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One span record. finish stamps the end time and sends it, and each further call sends it again.
 */
public class SpanProbe extends AbstractSpanProbe {

    public String name;
    public String traceId;
    public String spanId;

    public String parentSpanId;
    /**
     * Each event is a map with a name. An "exception" event may hold a throwable under its
     * attributes map, and getAttributes rewrites such an event.
     */
    public ArrayList<HashMap<String, Object>> events = new ArrayList<>();

    /**
     * Starts as 1, UNSET, until an action result sets it.
     */
    public int statusCode = 1;
    /**
     * Goes into the output map as this same object, so later puts show up in the next send.
     */
    public HashMap<String, Object> attributes = new HashMap<>();
    /**
     * Takes the value that the inherited startEpochNanos holds once the base class is constructed;
     * the duration is measured from it.
     */
    public long startNanos = startEpochNanos;
    /**
     * Both stay 0 until finish sets them, so a map built before finish reports no end and no
     * duration.
     */
    public long endEpochNanos = 0;
    public long durationNanos = 0;

    /**
     * Stays null until the first putAllAttributes call, so readers must allow for null.
     */
    public HashMap<String, Object> extraAttributes = null;

    @Override
    public Map<String, Object> getAttributes() {
        // Builds a new map on every call, with lower-case keys and the status given as a name.
        Map<String, Object> value = new HashMap<>();
        value.put("traceid", traceId);
        value.put("spanid", spanId);
        value.put("parentspanid", parentSpanId);
        value.put("name", name);
        value.put("events", events);
        value.put("attributes", attributes);
        // Throws for any status code outside 1 to 3.
        value.put("statuscode", SpanStatus.statusName(statusCode));
        value.put("statusmessage", "");//error message.
        value.put("startepochnanos", startNanos);
        value.put("endepochnanos", endEpochNanos);
        value.put("duration", durationNanos);

        // Exception events are rewritten in place: the throwable becomes type, message and
        // stacktrace strings, so later calls no longer see it.
        try {
            for (HashMap<String, Object> eventMap : events) {
                if (eventMap.get("name") == "exception") {
                    if (eventMap.get("attributes") != null &&
                            eventMap.get("attributes") instanceof Map &&
                            ((Map) eventMap.get("attributes")).get("throwable") != null
                    ) {
                        // The cast assumes the entry holds a Throwable. Any other object raises
                        // ClassCastException, which the outer handler catches.
                        Throwable e = (Throwable) (((Map) eventMap.get("attributes")).get("throwable"));

                        HashMap<String, Object> exceptionAttributes = new HashMap<>();

                        try {
                            assert e != null;
                            String type = "";
                            String message = "";
                            String stack = "";
                            // A class with no canonical name, such as an anonymous or local one,
                            // leaves type empty; a null message likewise leaves message empty.
                            type = e.getClass().getCanonicalName() != null ? e.getClass().getCanonicalName() : type;
                            exceptionAttributes.put("exception.type", type);
                            message = e.getMessage() != null ? e.getMessage() : message;
                            exceptionAttributes.put("exception.message", message);

                            StringWriter out = new StringWriter();
                            e.printStackTrace(new PrintWriter(out));
                            stack = out.toString();
                            exceptionAttributes.put("exception.stacktrace", stack);

                        } catch (Throwable e1) {
                            // If building the strings fails partway, the keys made so far still
                            // replace the event's attributes.
                            e1.printStackTrace();
                        }
                        eventMap.put("attributes", exceptionAttributes);
                    }
                }
            }
        } catch (Throwable e) {
            // A failure while rewriting events is recorded as text under "throwable" instead of
            // escaping, and the map is still returned.
            value.put("throwable", e.toString());
        }
        return value;
    }

    /**
     * Attributes put here are also kept in extraAttributes, which startSpan copies into every
     * child span. addAttributes affects only this span.
     */
    public SpanProbe putAllAttributes(Map<String, Object> parentsAttributes) {
        // The extra map is created on first use. Both maps merge key by key, so a later value for
        // a key replaces the earlier one.
        if (extraAttributes == null) {
            extraAttributes = new HashMap<>();
        }
        extraAttributes.putAll(parentsAttributes);
        attributes.putAll(parentsAttributes);
        return this;
    }



    /**
     * A second call restamps the end from the same start, so the resend reports a longer duration.
     */
    public void finish() {
        endEpochNanos = AnchoredClock.clock.getNowNS();
        // For example, a start of 1,000 ns and an end of 5,000 ns give a duration of 4,000 ns.
        durationNanos = endEpochNanos - startNanos;

        LogDispatcher.sendProbe(this);

    }

    public SpanProbe addAttributes(Map<String, Object> additionalAttributes) {

        attributes.putAll(additionalAttributes);
        return this;

    }

    /**
     * The name and trace id are stored as given, even when null.
     */
    public SpanProbe(String name, String traceId, String parentSpanId) {
        this.name = name;
        this.traceId = traceId;
        // A UUID string has 36 characters; removing its four dashes leaves 32, so the split point
        // is 16.
        String id = UUID.randomUUID().toString().replace("-", "");
        // Keeps the second half of the 32 hex digits, giving a 16-digit span id.
        this.spanId = id.substring((id.length() / 2));

        // A root span has an empty parent id, never null.
        if (parentSpanId == null) {
            this.parentSpanId = "";
        } else {
            this.parentSpanId = parentSpanId;
        }
    }

}
