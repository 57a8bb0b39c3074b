package com.ixrenix.apaas.flylog.probe;

import java.util.Map;

import annotation.NonNull;

public interface IProbe {

    @NonNull
    Map<String, String> make();

}
