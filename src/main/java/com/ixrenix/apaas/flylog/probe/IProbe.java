/*
 * Contract for anything that flattens itself into a string map for the log server.
 */
package com.ixrenix.apaas.flylog.probe;

import java.util.Map;

import androidx.annotation.NonNull;

public interface IProbe {

    @NonNull
    Map<String, String> make();

}
