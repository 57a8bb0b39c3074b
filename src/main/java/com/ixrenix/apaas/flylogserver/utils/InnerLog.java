/*
 * Holds one global inner-log sink, which is null until it is assigned.
 */
package com.ixrenix.apaas.flylogserver.utils;

public class InnerLog {

    public static InnerLogInterface iif;

}
