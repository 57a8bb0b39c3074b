/*
 * Log levels used by LogProbe, each with a raw string appended to the probe type.
 */
package com.ixrenix.apaas.flylog.probe;

public enum Priority {
    d(""),

    v(""),
    i(""),
    w(""),

    e(""),
    ;
    private final String raw;


    Priority(String raw) {
        this.raw = raw;
    }

    public String getRaw() {
        return raw;
    }

}
