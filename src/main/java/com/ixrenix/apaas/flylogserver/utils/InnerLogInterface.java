/*
 * Declares no methods; it serves only as the type of InnerLog.iif.
 */
package com.ixrenix.apaas.flylogserver.utils;

public interface InnerLogInterface {
}
