/*
 * Front end for the native logging library. init creates the log directory and starts the native
 * side with a LogConfig. addLog and sendLog then pass each entry as a JSON string, given directly
 * or built from a string map. In the log methods and in init, any Throwable, link errors included,
 * is printed rather than propagated, and the log methods return false. compress, decompress,
 * destory and getLastWaitTime call through unguarded.
 */
package com.ixrenix.apaas.flylogserver;

import com.ixrenix.apaas.flylogserver.utils.InnerLog;
import com.ixrenix.apaas.flylogserver.utils.InnerLogInterface;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import androidx.annotation.NonNull;

public class FlyLogServer {
    /**
     * Each FlyLogServer owns its own native-backed instance, and so its own native handle.
     */
    private final FLyLogLib lib = new FLyLogLib();

    public boolean addLog(@NonNull String json) {
        try {
            return lib.addLog(json);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean sendLog(@NonNull String json) {
        try {
            return lib.sendLog(json);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Each entry becomes a string field of one flat JSON object, so {level=info} serializes to
     * {"level":"info"}. A null value is left out, because JSONObject.put with null removes the
     * key.
     */
    public boolean addLog(@NonNull Map<String, String> map) {
        try {
            JSONObject object = new JSONObject();
            Iterator<String> iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = map.get(key);
                object.put(key, value);
            }
            return addLog(object.toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean sendLog(@NonNull Map<String, String> map) {
        try {
            JSONObject object = new JSONObject();
            Iterator<String> iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = map.get(key);
                object.put(key, value);
            }
            return sendLog(object.toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    public static String getVersion() {
        return FLyLogLib.version();
    }

    public void init(@NonNull LogConfig config) {
        try {
            File dirFile = new File(config.logDir);
            // mkdirs also creates missing parent folders, so a nested logDir works on first run.
            if (!dirFile.exists() || !dirFile.isDirectory()) {
                dirFile.mkdirs();
            }
            lib.init(config);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public byte[] compress(byte[] buffer) {
        return lib.compress(buffer);
    }

    public byte[] decompress(byte[] buffer) {
        return lib.decompress(buffer);
    }

    public void destory() {
        lib.destory();
    }

    public void receiveInnerLog(InnerLogInterface iif) { 
        // The receiver is stored in a static field of InnerLog, so it is shared by every
        // FlyLogServer and the most recent call wins.
        InnerLog.iif = iif;
    }

    public long getLastWaitTime() {  
        return lib.getLastWaitTime();
    }
}
