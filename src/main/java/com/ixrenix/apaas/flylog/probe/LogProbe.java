/*
 * Probe for a single log line. Its properties hold the message and, only when it is non-null, the
 * tag. Its type is "log" or "log." followed by the priority's raw value.
 */
package com.ixrenix.apaas.flylog.probe;

import java.util.LinkedHashMap;
import java.util.Map;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LogProbe extends Probe {
    private final Priority priority;
    private final String tag;
    private final String message;

    public LogProbe(@Nullable Priority priority, @Nullable String tag, @NonNull String message) {
        super();
        this.priority = priority;
        this.tag = tag;
        this.message = message;
    }

    @Override
    public Map<String, Object> properties() {
        Map<String, Object> probe = new LinkedHashMap<>();
        if (tag != null) {
            probe.put("tag", tag);
        }
        probe.put("message", message);
        return probe;
    }

    @Override
    public String type() {
        // A null priority gives the plain type "log" with no suffix.
        if (this.priority == null) {
            return "log";
        } else {
            return "log." + this.priority.getRaw();
        }
    }
}
