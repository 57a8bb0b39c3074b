/*
 * Carries whether inner logs are printed, the log directory and the endpoint.
 */
package com.ixrenix.apaas.flylogserver;

/**
 * Read by the native library in initC.
 */
public class LogConfig {

    public boolean printInnerLog;

    public String logDir;

    public String endpoint;

}
