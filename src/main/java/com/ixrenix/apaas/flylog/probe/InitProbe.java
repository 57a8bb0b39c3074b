/*
 * Start-up probe sent once for each FlyLog construction. Its properties describe the device, the
 * ROM, the client app, the carrier, the library version and whether this is the first install.
 * They are serialized into the "properties" JSON by Probe.make() and tagged with the type "init".
 * firstInstall is read from the "flylog" preferences and cleared on first use, so only the first
 * init probe after install, or after checkReinstall resets the flag, reports true.
 */
package com.ixrenix.apaas.flylog.probe;

import com.ixrenix.apaas.flylog.utils.AppInfo;
import com.ixrenix.apaas.flylog.utils.DeviceInfo;
import com.ixrenix.apaas.flylog.utils.IdMaker;
import com.ixrenix.apaas.flylog.utils.NetworkInfo;
import com.ixrenix.apaas.flylog.utils.sphelper.SPHelper;

import java.util.LinkedHashMap;
import java.util.Map;

public class InitProbe extends Probe {

    public InitProbe() {
        super();
    }

    /**
     * Returns true once and then stores false. A missing key defaults to true, which is why
     * checkReinstall removing the key makes the next call true again.
     */
    private boolean firstInstall() {
        boolean ret = SPHelper.getBoolean("flylog", "firstInstall", true);
        if (ret) {
            SPHelper.putBoolean("flylog", "firstInstall", false);
        }
        return ret;
    }

    @Override
    public Map<String, Object> properties() {
        Map<String, Object> probe = new LinkedHashMap<>();
        probe.put("terminalid", IdMaker.terminalId());
        probe.put("system", DeviceInfo.getSystem());
        probe.put("systemver", DeviceInfo.getSystemVer());
        probe.put("manufacturer", DeviceInfo.getManufacturer());
        probe.put("brand", DeviceInfo.getManufacturer());
        probe.put("devicever", DeviceInfo.getDeviceVer());
        probe.put("devicecode", DeviceInfo.getDeviceCode());
        probe.put("", DeviceInfo.getRom());
        probe.put("romver", DeviceInfo.getRomVer());
        probe.put("client", AppInfo.getClient());
        probe.put("clientver", AppInfo.getClientVer());
        probe.put("appid", AppInfo.getAppId());
        probe.put("carrier", NetworkInfo.operator);
        // This call has a side effect, so building properties a second time on the same probe
        // reports false.
        probe.put("firstinstall", firstInstall());
        probe.put("flylogver", "1.9");
        return probe;
    }

    @Override
    public String type() {
        return "init";
    }

}
