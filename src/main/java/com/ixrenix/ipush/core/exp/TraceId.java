/*
 * Makes a random trace id when constructed: a UUID with its dashes removed.
 */
package com.ixrenix.ipush.core.exp;

import java.util.UUID;

public  class TraceId {
    public String traceId;

    public TraceId(String version) {
        this.traceId = UUID.randomUUID().toString().replaceAll("-", "");
    }
}
