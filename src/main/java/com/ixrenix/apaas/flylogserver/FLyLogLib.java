/*
 * Java binding for the native "flylog" library, which is loaded when the class is first
 * initialized. init stores the handle returned by initC in nativeObj. The instance wrappers pass
 * that handle to their native counterparts, so init must run before addLog, sendLog or
 * getLastWaitTime, and destory frees the handle and resets it to 0.
 */
package com.ixrenix.apaas.flylogserver;

public class FLyLogLib {
    static {
        try {
            System.loadLibrary("flylog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opaque native handle, where 0 means not initialized or already destroyed.
     */
    private long nativeObj = 0;

    public static native String version();

    public native void thread();

    public void init(LogConfig config) {
        nativeObj = initC(config);
    }

    public native long initC(LogConfig config);

    public void destory() {
        destoryC(nativeObj);
        nativeObj = 0;
    }

    public native void destoryC(long nativeObj);

    public boolean addLog(String json) {
        return addLogC(nativeObj, json);
    }

    public native boolean addLogC(long nativeObj, String json);

    public boolean sendLog(String json) {
        return sendLogC(nativeObj, json);
    }

    public native boolean sendLogC(long nativeObj, String json);

    public long getLastWaitTime() {
        return getLastWaitTime(nativeObj);
    }

    public native long getLastWaitTime(long nativeObj);

    public native void readIndex(String filePath);

    public native byte[] compress(byte[] buffer);

    public native byte[] decompress(byte[] buffer);

    public native void testWrite(String flyLog, String xlog);

    public native void fileOpen(String dir, String name);

    public native void compareFile(String path);

    public native byte[] lz4(String content);

    public native String lzma(String path, String path2, boolean code);

    public native byte[] lzma2(String content, String content2);

}
