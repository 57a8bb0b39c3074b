/*
 * Holds the process-wide SDK state: the native handle, a per-appId cache of RiskAppImpl objects,
 * and static flags for native loading. getInstance loads the native libraries through
 * loadNativeLibrary, then starts the background service and returns the single instance. The
 * static helpers requireNonEmpty, validateParams and toFlatArray check and reshape the arguments
 * that RiskAppImpl and scheduleSituationUpdate send to EventLogger. updateAppList stores sorted
 * package names under a key that intersectAppIds reads back. handleInvocationException handles
 * exceptions raised through proxies: it trims frames from the stack trace, applies an optional
 * filter, and then either rethrows or returns null.
 */
package com.dx.mobile.risk.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.LocationListener;
import android.text.TextUtils;
import android.util.Log;

import app.strings.StringDecoder;

import com.dx.mobile.risk.DXRiskErrorException;
import com.dx.mobile.risk.ProxyExceptionFilter;
import com.dx.mobile.risk.RiskSdk;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class RiskSdkImpl extends RiskSdk {
    private static final String encodedStrings = "ZmFpbCB0byBsb2FkIERYUmlza0NvbW0tdjdfNV8xcl85NzIwYTRlMg==~amF2YS5sYW5nLnJlZmxlY3QuUHJveHk=~djdfNV8xcl85NzIwYTRlMg==~U0RLIHZlcnNpb24gbXVzdCBiaWdnZXIgdGhlIDE0~Umlzaw==~ZmFpbCB0byBsb2FkIG5hdGl2ZSBsaWJyYXJ5~aW52b2tl~RFhSaXNr~Y29tLnRzbmcuaGlkZW15YXBwbGlzdA==~dGhpcyBpcyA=~Y29tLnRvcGpvaG53dS5tYWdpc2sgaW5zdGFsbGVk~TmF0aXZlIEV4Y2VwdGlvbg==~amF2YS5sYW5nLnJlZmxlY3QuTWV0aG9k~Y29tLnRzbmcuaGlkZW15YXBwbGlzdCBpbnN0YWxsZWQ=~IA==~YXBwSWQgaXMgbnVsbC4=~Y2xpZW50Umlza0FwcExpc3Q=~RFhSaXNrLXY3XzVfMXJfOTcyMGE0ZTI=~RFhSaXNrQ29tbS12N181XzFyXzk3MjBhNGUy~S0VZX0RFTEFZX01TX1RJTUU=~LA==~VmFsdWUgb2YgS0VZX0RFTEFZX01TX1RJTUUgbXVzdCBiZSBpbnQgdmFsdWU=~Y29tLnRvcGpvaG53dS5tYWdpc2s=~ZmFpbCB0byBsb2FkIERYUmlzay12N181XzFyXzk3MjBhNGUyLCB0aGUgc2RrIG5vdCBwcm90ZWN0ZWQgPw==~UGFyYW1ldGVycyBjb250ZXh0IGNhbiBub3QgYmUgbnVsbCBmcm9tIHNldHVwIG1ldGhvZC4=~";
    /**
     * The native handle starts at 0 and is passed to every EventLogger call here that takes a
     * handle.
     */
    public Context context;
    public ProxyExceptionFilter exceptionFilter;
    public static Map<String, String> extraHeaders;
    public List<PackageInfo> installedPackages;
    public long nativeHandle = 0;
    /**
     * A plain HashMap, read and written only inside the synchronized getRiskApp.
     */
    public Map<String, RiskAppImpl> riskApps = new HashMap();
    public static PackageInfo cachedPackageInfo;
    /**
     * Created eagerly; getInstance returns this object whatever Context it is given.
     */
    public static RiskSdkImpl instance = new RiskSdkImpl();
    /**
     * Set only at the end of the synchronized loadNativeLibrary, after the required library has
     * loaded.
     */
    public static volatile boolean initialized = false;
    /**
     * Set by getInstance after a successful load, so later calls skip the loading and the service
     * start.
     */
    public static boolean initializing = false;

    public static RiskSdk getInstance(Context context) {
        // The flag is set once the native library is loaded, so a first call that throws is
        // repeated by the next call. Later calls return the instance without loading anything.
        if (!initializing) {
            // Context is checked only on the loading path; once loaded, a null context still
            // returns the instance.
            if (context == null) {
                throw new DXRiskErrorException(StringDecoder.decodeString(encodedStrings, 736).toString());
            }
            try {
                loadNativeLibrary(context);
            } catch (LinkageError e) {
                throw new DXRiskErrorException(StringDecoder.decodeString(encodedStrings, 165).toString(), e);
            }
            initializing = true;
            // The background service is started once, after the flag is set.
            startBackgroundService(context);
        }
        return instance;
    }

    public static synchronized void loadNativeLibrary(Context context) throws LinkageError {
        // The flag is set once the required library is loaded, so a failed load is retried.
        if (!initialized) {
            // Four decoded pieces are joined into one info-level log message before loading
            // begins.
            String message = StringDecoder.decodeString(encodedStrings, 253).toString() + StringDecoder.decodeString(encodedStrings, 211).toString() + StringDecoder.decodeString(encodedStrings, 410).toString() + StringDecoder.decodeString(encodedStrings, 90).toString();
            Log.i(StringDecoder.decodeString(encodedStrings, 156).toString(), message);
            try {
                // A failure of this first library is only logged, and loading continues with the
                // second.
                NativeLoader.load(context, StringDecoder.decodeString(encodedStrings, 461).toString());
            } catch (LinkageError unused) {
                Log.w(StringDecoder.decodeString(encodedStrings, 156).toString(), StringDecoder.decodeString(encodedStrings, 651).toString());
            } catch (Exception unused2) {
                Log.w(StringDecoder.decodeString(encodedStrings, 156).toString(), StringDecoder.decodeString(encodedStrings, 651).toString());
            }
            try {
                // A failure of the second library throws and leaves initialized false, so the next
                // call tries both loads again.
                NativeLoader.load(context, StringDecoder.decodeString(encodedStrings, 494).toString());
            } catch (LinkageError e) {
                throw new DXRiskErrorException(StringDecoder.decodeString(encodedStrings, 0).toString(), e);
            }
            initialized = true;
        }
    }

    public static void startBackgroundService(Context context) {
        SdkStarter.v(90, context);
    }

    public final Set<String> intersectAppIds(String remoteAppIds) {
        // Reads the list that updateAppList stored under the same key.
        String localAppIds = EventLogger.ef13fa9(this.nativeHandle, StringDecoder.decodeString(encodedStrings, 436).toString());
        if (StringUtils.isEmpty(localAppIds) || StringUtils.isEmpty(remoteAppIds)) {
            return Collections.emptySet();
        }
        // Both lists are split on the same delimiter that updateAppList joins with; for local a,
        // b, c and remote b, d the result is {b}.
        Set<String> result = new HashSet(Arrays.asList(localAppIds.split(StringDecoder.decodeString(encodedStrings, 556).toString())));
        result.retainAll(new HashSet(Arrays.asList(remoteAppIds.split(StringDecoder.decodeString(encodedStrings, 556).toString()))));
        return result;
    }

    public static void requireNonEmpty(String value) {
        if (TextUtils.isEmpty(value)) {
            throw new DXRiskErrorException(StringDecoder.decodeString(encodedStrings, 415).toString());
        }
    }

    /** Flattens the map into alternating key/value entries. */
    public static String[] toFlatArray(Map<String, String> param) {
        // A null map yields null, not an empty array.
        if (param == null) {
            return null;
        }
        // Entries appear in map iteration order; {k1=v1, k2=v2} becomes [k1, v1, k2, v2], so the
        // array length is always twice the map size.
        String[] flatParam = new String[(param.size() * 2)];
        int i = 0;
        for (Map.Entry<String, String> entry : param.entrySet()) {
            int idx = i + 1;
            flatParam[i] = entry.getKey();
            i = idx + 1;
            flatParam[idx] = entry.getValue();
        }
        return flatParam;
    }

    public void scheduleSituationUpdate(String appId, Map<String, String> extra, long delayMs) throws DXRiskErrorException {
        // Validation errors are thrown directly, outside the try; only failures from the native
        // call are wrapped.
        requireNonEmpty(appId);
        validateParams(extra);
        try {
            EventLogger.e5ba099(this.nativeHandle, appId, toFlatArray(extra), delayMs);
        } catch (Throwable e) {
            throw new DXRiskErrorException(StringDecoder.decodeString(encodedStrings, 307).toString(), e);
        }
    }

    public static void validateParams(Map<String, String> extra) {
        // Only one key is checked: its value must parse as an int, so "1500" passes while "1.5" or
        // a null value throws DXRiskErrorException.
        if (extra != null && extra.containsKey(StringDecoder.decodeString(encodedStrings, 531).toString())) {
            try {
                Integer.parseInt((String) extra.get(StringDecoder.decodeString(encodedStrings, 531).toString()));
            } catch (Exception e) {
                throw new DXRiskErrorException(StringDecoder.decodeString(encodedStrings, 561).toString(), e);
            }
        }
    }

    /**
     * Synchronized, so concurrent calls for one appId still get a single shared RiskAppImpl.
     */
    public synchronized RiskAppImpl getRiskApp(String appId) {
        RiskAppImpl app;
        requireNonEmpty(appId);
        app = (RiskAppImpl) this.riskApps.get(appId);
        if (app == null) {
            app = new RiskAppImpl(appId, this);
            this.riskApps.put(appId, app);
        }
        return app;
    }

    public void setAllowPrivacyList(long reasonFlag) throws DXRiskErrorException {
        try {
            // A LinkageError from the native call is ignored, and the flag check below still runs.
            EventLogger.e63ee40(reasonFlag);
        } catch (LinkageError e) {
        }
        // The reporter is registered only when bit 2048 is set; for example 2049 sets it and 1
        // does not, and any registration failure is swallowed.
        if ((2048 & reasonFlag) != 0) {
            try {
                ErrorReporter.register(instance);
            } catch (Exception e2) {
            } catch (Throwable th) {
            }
        }
    }

    public void setExtraHeaders(Map<String, String> headers) {
        if (headers != null) {
            // The static field holds a copy, so later changes to the caller's map are not seen,
            // and the value is shared by all instances.
            extraHeaders = new HashMap(headers);
        } else {
            extraHeaders = null;
        }
    }

    public Object handleInvocationException(InvocationTargetException exception, Object proxy, Object paramObject, Method method, Object[] paramArrayOfObject) throws Throwable {
        boolean invokeOriginal;
        Throwable exceptionFromProxy = exception.getTargetException();
        // Strip the proxy invocation frames from the target exception's stack trace.
        try {
            Throwable tempThrow = new Throwable();
            // Holds the current call stack without its two newest frames, which serves as the
            // reference suffix to find in the target exception's trace.
            StackTraceElement[] traceFromAdapter = Arrays.copyOfRange(tempThrow.getStackTrace(), 2, tempThrow.getStackTrace().length);
            StackTraceElement[] traceFromReal = exceptionFromProxy.getStackTrace();
            // The search runs only when the real trace is longer and the reference has more than
            // three frames.
            if (traceFromReal.length > traceFromAdapter.length && traceFromAdapter.length > 3) {
                boolean tracesEquals = true;
                try {
                    // Frames are compared from the oldest end; the frame at position 0 is matched
                    // by class, file and method only, without the line number, and every other
                    // frame must be equal.
                    int idx = traceFromAdapter.length - 1;
                    while (true) {
                        if (idx < 0) {
                            break;
                        } else if (!(idx == 0 ? traceFromAdapter[traceFromAdapter.length - traceFromAdapter.length + idx].getClassName().equals(traceFromReal[traceFromReal.length - traceFromAdapter.length + idx].getClassName()) && traceFromAdapter[traceFromAdapter.length - traceFromAdapter.length + idx].getFileName().equals(traceFromReal[traceFromReal.length - traceFromAdapter.length + idx].getFileName()) && traceFromAdapter[traceFromAdapter.length - traceFromAdapter.length + idx].getMethodName().equals(traceFromReal[traceFromReal.length - traceFromAdapter.length + idx].getMethodName()) : traceFromAdapter[traceFromAdapter.length - traceFromAdapter.length + idx].equals(traceFromReal[traceFromReal.length - traceFromAdapter.length + idx]))) {
                            tracesEquals = false;
                            break;
                        } else {
                            idx--;
                        }
                    }
                } catch (NullPointerException | ArrayIndexOutOfBoundsException ignored) {
                }
                if (tracesEquals) {
                    // realStartIdx is where the shared suffix begins in the real trace; for a
                    // trace of 20 frames and a reference of 12 it is 8.
                    int realStartIdx = traceFromReal.length - traceFromAdapter.length;
                    if (realStartIdx + 2 < traceFromReal.length && realStartIdx >= 1) {
                        // Frames realStartIdx-1, realStartIdx and realStartIdx+1 must match fixed
                        // method and class names before anything is removed.
                        if (StringDecoder.decodeString(encodedStrings, 202).toString().equals(traceFromReal[realStartIdx - 1].getMethodName()) && StringDecoder.decodeString(encodedStrings, 332).toString().equals(traceFromReal[realStartIdx - 1].getClassName()) && StringDecoder.decodeString(encodedStrings, 202).toString().equals(traceFromReal[realStartIdx].getMethodName()) && StringDecoder.decodeString(encodedStrings, 202).toString().equals(traceFromReal[realStartIdx + 1].getMethodName()) && StringDecoder.decodeString(encodedStrings, 57).toString().equals(traceFromReal[realStartIdx + 1].getClassName())) {
                            // Removes the four frames from realStartIdx-1 to realStartIdx+2; in
                            // the example above frames 7 to 10 go and 16 remain.
                            StackTraceElement[] newStackTraces = new StackTraceElement[(traceFromReal.length - 4)];
                            System.arraycopy(traceFromReal, 0, newStackTraces, 0, realStartIdx - 1);
                            System.arraycopy(traceFromReal, realStartIdx + 3, newStackTraces, realStartIdx - 1, (newStackTraces.length - realStartIdx) + 1);
                            exceptionFromProxy.setStackTrace(newStackTraces);
                        }
                    }
                }
            }
        } catch (NullPointerException ignore) {
        } catch (ArrayIndexOutOfBoundsException ignore2) {
        } catch (Throwable ignore3) {
        }
        // An AbstractMethodError raised from a LocationListener method ends in a null return
        // instead of a rethrow.
        if ((exceptionFromProxy instanceof AbstractMethodError) && LocationListener.class.equals(method.getDeclaringClass())) {
            invokeOriginal = true;
        } else {
            invokeOriginal = false;
        }
        if (this.exceptionFilter != null) {
            try {
                // The filter may replace the exception or return null to suppress it; if the
                // filter throws, the unfiltered exception is kept.
                exceptionFromProxy = this.exceptionFilter.filter(exceptionFromProxy, proxy, paramObject, method, paramArrayOfObject);
            } catch (Throwable ignored) {
            }
        }
        if (invokeOriginal || exceptionFromProxy == null) {
            return null;
        }
        throw exceptionFromProxy;
    }

    public void updateAppList(Collection<PackageInfo> packageInfos) throws DXRiskErrorException {
        // A null or empty collection changes nothing, so the previous list and stored IDs stay as
        // they were.
        if (packageInfos != null && !packageInfos.isEmpty()) {
            // A TreeSet removes duplicate names and sorts them, so the joined string is the same
            // whatever order the packages arrive in.
            Set<String> riskRelatedPkgNames = new TreeSet();
            this.installedPackages = new ArrayList(packageInfos);
            for (PackageInfo packageInfo : packageInfos) {
                riskRelatedPkgNames.add(packageInfo.packageName);
            }
            String riskRelatedAppIds = StringUtils.join(StringDecoder.decodeString(encodedStrings, 556).toString(), riskRelatedPkgNames);
            List<PackageInfo> packageInfos2 = this.installedPackages;
            List<AppRule> rules = AppRuleRegistry.rules;
            // When either of two specific package names is present, a fixed event is logged with
            // codes 8/32 or 8/33, and the upload thread is not started.
            if (riskRelatedPkgNames.contains(StringDecoder.decodeString(encodedStrings, 622).toString())) {
                EventLogger.e513ceb(8, 32, StringDecoder.decodeString(encodedStrings, 266).toString());
            } else if (riskRelatedPkgNames.contains(StringDecoder.decodeString(encodedStrings, 220).toString())) {
                EventLogger.e513ceb(8, 33, StringDecoder.decodeString(encodedStrings, 365).toString());
            } else {
                // The upload runs on a new thread over the copied list, so this call does not wait
                // for it.
                new Thread(new AppListUploader(packageInfos2)).start();
            }
            // The joined names are stored in every branch, under the key that intersectAppIds
            // reads.
            EventLogger.eda9fef(this.nativeHandle, StringDecoder.decodeString(encodedStrings, 436).toString(), riskRelatedAppIds);
        }
    }
}
