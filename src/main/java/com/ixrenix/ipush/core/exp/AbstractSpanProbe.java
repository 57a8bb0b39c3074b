/*
 * Base class for span log records. Both timestamps are read from AnchoredClock when the probe
 * object is created. make() then flattens fixed device, app and SDK fields, the account probe's
 * values and the subclass's attributes into one ordered string map.
 */
package com.ixrenix.ipush.core.exp;

import com.ixrenix.apaas.flylog.probe.AccountProbe;
import com.ixrenix.apaas.flylog.probe.IProbe;
import com.ixrenix.apaas.flylog.utils.AnchoredClock;
import com.ixrenix.apaas.flylog.utils.AppInfo;
import com.ixrenix.apaas.flylog.utils.DeviceInfo;
import com.ixrenix.apaas.flylog.utils.IdMaker;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class AbstractSpanProbe implements IProbe{

    public long startEpochNanos = AnchoredClock.clock.getNowNS();
    public long logTime = AnchoredClock.clock.getNow();
    public AccountProbe accountProbe = AccountProbe.info;

    abstract public Map<String, Object> getAttributes();

    @Override
    public Map<String, String> make() {
        // LinkedHashMap keeps the keys in the order they are put, so the output lists base,
        // device, app and then account fields.
        Map<String, String> datas = new LinkedHashMap<>();
        //base
        datas.put("logtime", String.valueOf(logTime));
        datas.put("epochnanos", String.valueOf(startEpochNanos));
        datas.put("types", "span");
        //device
        datas.put("installid", IdMaker.installId());
        datas.put("anonymousid", DeviceInfo.getDeviceCode());
        datas.put("terminalid", IdMaker.terminalId());
        datas.put("devicever", DeviceInfo.getDeviceVer());
        datas.put("systemver", DeviceInfo.getSystemVer());
        datas.put("manufacturer", DeviceInfo.getManufacturer());
        //app
        datas.put("client", AppInfo.getClient());
        datas.put("appid", AppInfo.getAppId());
        datas.put("clientver", AppInfo.getClientVer());
        //account
        datas.put("envname", "IPushAndroid");
        datas.put("sdkver", "5.3.1.5");

        try {
            // Account values are added after the fixed ones, so any key they share, such as
            // envname, replaces the earlier value. If make() throws, the fixed values stay.
            datas.putAll(accountProbe.make());
        }catch (Exception ex){
            ex.printStackTrace();
        }


        // properties is always set. A failure while building the JSON stores the throwable's text
        // under an error or exception key instead.
        try {
            Map<String, Object> attributes = this.getAttributes();
            JSONObject something = new JSONObject(attributes);
            String data = something.toString();
            datas.put("properties", data);
        }catch (Error e){
            e.printStackTrace();
            String err = String.format("{\"error\": \"%s\"}",e);
            datas.put("properties", err);
        }catch (Exception ex){
            ex.printStackTrace();
            String exception = String.format("{\"exception\": \"%s\"}",ex);
            datas.put("properties", exception);
        }
        return datas;
    }


}
