/*
 * Base for the typed probes. The constructor fixes the wall-clock and nanosecond timestamps and
 * captures the current AccountProbe.info. make() builds an ordered string map of common identity
 * fields, merges in the account fields, and then adds the subclass's properties() as JSON text
 * under "properties". Subclasses supply only properties() and type(). Fields read inside make()
 * reflect the state at serialisation time, which may be on a worker thread, while the timestamps
 * reflect construction time.
 */
package com.ixrenix.apaas.flylog.probe;

import com.ixrenix.apaas.flylog.utils.AnchoredClock;
import com.ixrenix.apaas.flylog.utils.AppInfo;
import com.ixrenix.apaas.flylog.utils.DeviceInfo;
import com.ixrenix.apaas.flylog.utils.IdMaker;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

abstract class Probe implements IProbe {

    /**
     * Public so SpanProbe can use it as its span start; it is set in the constructor before any
     * subclass field initialiser runs.
     */
    public long epochNanos = 0;

    private long time;
    private AccountProbe accountInfo;

    public Probe() {
        epochNanos = AnchoredClock.clock.getNowNS();
        time = AnchoredClock.clock.getNow();
        accountInfo = AccountProbe.info;
    }

    @Override
    public Map<String, String> make() {
        Map<String, String> probe = new LinkedHashMap<String, String>();
        probe.put("logtime", String.valueOf(time));
        probe.put("epochnanos", String.valueOf(epochNanos));
        probe.put("types", this.type());
        probe.put("installid", IdMaker.installId());
        probe.put("anonymousid", DeviceInfo.getDeviceCode());
        probe.put("terminalid", IdMaker.terminalId());
        probe.put("devicever", DeviceInfo.getDeviceVer());
        probe.put("systemver", DeviceInfo.getSystemVer());
        probe.put("manufacturer", DeviceInfo.getManufacturer());
        probe.put("brand", DeviceInfo.getManufacturer());
        probe.put("client", AppInfo.getClient());
        probe.put("appid", AppInfo.getAppId());
        probe.put("clientver", AppInfo.getClientVer());
        probe.put("distinctid", "");
        probe.put("event", "");
        probe.put("envname", AppInfo.getAppName());
        try {
            // Account fields are merged after the fixed fields, so an account key such as "client"
            // replaces the library's value. "properties" is written afterwards, so it cannot be
            // overridden this way.
            probe.putAll(accountInfo.make());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Error is caught separately from Exception, so even a failure such as running out of
            // memory while building the JSON still leaves a "properties" entry describing it.
            probe.put("properties", new JSONObject(this.properties()).toString());
        } catch (Error err) {
            err.printStackTrace();
            probe.put("properties", String.format("{\"error\": \"%s\"}", err));
        } catch (Exception e) {
            e.printStackTrace();
            probe.put("properties", String.format("{\"exception\": \"%s\"}", e));
        }
        return probe;
    }

    public abstract Map<String, Object> properties();

    public abstract String type();

}
