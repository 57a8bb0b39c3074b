/*
 * The switch compares the exact text, so "09" or a padded value gives 0, and a null type throws
 * NullPointerException.
 */
package com.ixrenix.ipush.core.data;

/**
 * The error code of a request that got no answer, by its request type: box structure (9) -105,
 * history (10) -106, subscribe status (8) -107; 0 for the others.
 */
public class ErrorCodeMapper {

    public static int toCode(String requestType) {
        switch (requestType) {
            case "9":
                return -105;
            case "10":
                return -106;
            case "8":
                return -107;
            default:
                return 0;
        }
    }
}
