package com.ixrenix.apaas.flylog.probe;

import java.util.HashMap;
import java.util.Map;

import androidx.annotation.NonNull;

public class AccountProbe implements IProbe {

    public static AccountProbe info = new AccountProbe();

    private HashMap infos = new HashMap();

    @SuppressWarnings("unchecked")
    @Override
    public @NonNull Map<String, String> make() {
        return infos;
    }

    // 为防止与系统组件冲突请避免使用以下字段
    // "logtime", "epochnanos", "types", "installid",
    // "terminalid", "devicever", "systemver", "manufacturer",
    // "brand", "client", "appid", "clientver", "distinctid",
    // "event", "properties"
    public void set(@NonNull String key, @NonNull String value) {
        infos.put(key, value);
    }

}
