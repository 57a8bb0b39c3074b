/*
 * Produces a probe each time cb is called, so that it can be sent.
 */
package com.ixrenix.apaas.flylog;

import com.ixrenix.apaas.flylog.probe.IProbe;

public interface SendProbeCallback {

    IProbe cb();

}
