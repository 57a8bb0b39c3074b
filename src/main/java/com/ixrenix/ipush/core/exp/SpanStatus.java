/*
 * Gives names to the numeric span statuses set on spans by IPushTracer.
 */
package com.ixrenix.ipush.core.exp;

/**
 * Status code for a trace span
 */
public final  class SpanStatus {

    /**
     * Codes 1 to 3 map to names. Any other code reaches throw null, which throws
     * NullPointerException.
     */
    public static String statusName(int code){
        switch(code){
            case 1:
                return "UNSET";
            case 2:
                return "OK";
            case 3:
                return "ERROR";
            default: throw null;
        }

    }
}
