/*
 * A static tracing and logging facade over FlyLog. init installs the FlyLog instance in
 * LogDispatcher, sets the account fields, creates a TraceProbeManager and builds fixed root and
 * client spans. logClientAction opens an action span under the client span, and recordActionOut
 * sets its status and finishes it. Each log line is JSON holding a fresh id, the current action id
 * as parent, and the content. Before init, the manager and log are null, so the methods here do
 * nothing; traceEnable gates all but se and sd.
 */
package com.ixrenix.ipush.core.exp;

import android.content.Context;

import com.ixrenix.apaas.flylog.FlyLog;
import com.ixrenix.apaas.flylog.probe.AccountProbe;
import com.ixrenix.ipush.core.utils.StringUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.UUID;

public class IPushTracer {

    private static SpanProbe clientProbe;
    private static TraceProbeManager traceProbeManager;//跟踪管理器，管理跟踪会话
    public static boolean traceEnable;//用于SpanProbe跨度日志探针的开关


    /**
     * Only one action span is tracked. A new logClientAction overwrites it, so recordActionOut
     * finishes the most recent one.
     */
    private static SpanProbe spanProbe = null; // 跨度日志探针，一次会话中只有一个
    private static SpanProbe rootProbe;
    /**
     * Becomes parentId in later log lines. Both logClientAction and recordActionOut replace it.
     */
    private static String currentActionId = null;// 当前act的id

    /**
     * error must not be null, since its message is appended after a newline. Logs only while
     * traceEnable is set.
     */
    public static void d(String tag, String msg, Throwable error) {
        if (traceEnable) {
            // A UUID with its dashes removed is 32 hex characters.
            String id = UUID.randomUUID().toString().replaceAll("-", "");
            LogDispatcher.debug(tag, buildLogText(id, currentActionId, (msg + "\n" + error.getMessage())));

        }
    }

    public static void d(String tag, String msg) {
        if (traceEnable) {
            String id = UUID.randomUUID().toString().replaceAll("-", "");
            LogDispatcher.debug(tag, buildLogText(id, currentActionId, msg));
        }
    }


    /**
     * A null parentId is written as an empty string. The JSON comes from a HashMap, so its key
     * order is not fixed.
     */
    private static String buildLogText(String id, String parentId, String content) {
        HashMap<String, String> map = new HashMap<>();
        if (parentId != null) {
            map.put("parentId", parentId);
        } else {
            map.put("parentId", "");
        }
        map.put("id", id);
        map.put("content", content);
        return new Gson().toJson(map);
    }


    /**
     * An empty stored value means no id has been saved yet, so a new one is generated and written
     * back under IPushLog/logId.
     */
    public static String getLocalLogId(Context context) {
        String id = StringUtil.INSTANCE.getString(context, "IPushLog", "logId", "");
        if ("".equals(id)) {
            id = UUID.randomUUID().toString().replaceAll("-", "");
            StringUtil.INSTANCE.putString(context, "IPushLog", "logId", id);
        }
        return id;
    }


    /**
     * Runs only once a manager exists. It creates a root span with no parent, then a client span
     * under it, and finishes both at once. Later action spans hang under the client span, and
     * traceAction spans hang under the root.
     */
    private static void initClientProbe() {
        if (traceProbeManager != null) {
            String rootLogId = UUID.randomUUID().toString().replaceAll("-", "");
            String name = "IPush日志";
            SpanProbe root = new SpanProbe(name, traceProbeManager.traceId.traceId, null);
            root.attributes.putAll(new ActionParamsAttributes(traceProbeManager, buildLogText(rootLogId, null, "")));
            rootProbe = root;
            rootProbe.finish();

            String clientLogId = UUID.randomUUID().toString().replaceAll("-", "");
            SpanProbe client = new SpanProbe("初始化过程", traceProbeManager.traceId.traceId, rootProbe.spanId);
            client.attributes.putAll(new ActionParamsAttributes(traceProbeManager, buildLogText(clientLogId, null, "")));
            clientProbe = client;
            clientProbe.finish();
        }

    }


    //日志会话和act开始
    public static SpanProbe logClientAction(String className, String actionName, String actionparams) {
        // Returns null while tracing is off or before init, so callers must check the result.
        if (traceEnable && traceProbeManager != null) {
            String id = UUID.randomUUID().toString().replaceAll("-", "");
            currentActionId = id;
            spanProbe = traceProbeManager.startSpan(actionName, clientProbe, buildLogText(id, null, actionparams));
            return spanProbe;
        }
        return null;


    }

    public static void recordException() {

    }

    //log act输出日志输出
    public static void recordActionOut(String tag, String actionresults, Boolean isSuccess) {
        // isSuccess is unboxed, so it must not be null. Status 2 means OK and 3 means ERROR in
        // SpanStatus.
        if (traceEnable && traceProbeManager != null) {
            String id = UUID.randomUUID().toString().replaceAll("-", "");
            currentActionId = id;
            String resultText = buildLogText(id, null, actionresults);
            if (spanProbe != null) {
                spanProbe.attributes.putAll(new ActionResultAttributes(traceProbeManager, resultText));
                if (isSuccess) {
                    spanProbe.statusCode = 2;
                } else {
                    spanProbe.statusCode = 3;
                }
                spanProbe.finish();
            }
        }

    }


    /**
     * Logs at info level, and only while tracing is enabled and a FlyLog exists.
     */
    public static void i(String tag, String msg) {
        if (traceEnable) {
            String id = UUID.randomUUID().toString().replaceAll("-", "");
            FlyLog instance = LogDispatcher.log;
            if (instance != null) {
                instance.i(tag, buildLogText(id, currentActionId, msg));
            }
        }

    }

    /**
     * Ignores traceEnable, so error lines are sent whenever a FlyLog exists.
     */
    public static void se(String tag, String msg) {
        String id = UUID.randomUUID().toString().replaceAll("-", "");
        FlyLog instance = LogDispatcher.log;
        if (instance != null) {
            instance.e(tag, buildLogText(id, currentActionId, msg));
        }
    }

    /**
     * Ignores traceEnable. LogDispatcher drops the line if there is no FlyLog yet.
     */
    public static void sd(String tag, String msg) {
        String id = UUID.randomUUID().toString().replaceAll("-", "");
        LogDispatcher.debug(tag, buildLogText(id, currentActionId, msg));

    }

    public static void init(Context context, String moduleName, String pushId) {
        String endpoint = "https://log.example/?project=ipush";
        LogDispatcher.log = new FlyLog(context, endpoint, "ipush", pushId);
        // Keeps FlyLog output out of the console.
        LogDispatcher.log.consolePrintLog = false;

        AccountProbe account = new AccountProbe();
        account.set("envname", moduleName);
        account.set("tenantname", context.getPackageName());
        account.set("logId", getLocalLogId(context));
        account.set("username", getLocalLogId(context));
        account.set("sdkver", "5.3.1.5");
        LogDispatcher.log.setAccountProbe(account);

        //跨度日志请求
        TraceId traceId = new TraceId("AndroidIPush");
        traceProbeManager = new TraceProbeManager(traceId);
        spanProbe = null; // 跨度日志探针，一次会话中只有一个

        //客户端会话初始化
        initClientProbe();
    }

    /**
     * Adds a span under the root rather than the client span. The current action id is used as the
     * entry id, which ties it to the latest action.
     */
    public static void traceAction(String name, String content) {
        if (traceEnable) {
            if (traceProbeManager != null) {
                traceProbeManager.startSpan(name, rootProbe, buildLogText(currentActionId, null, content));
            }
        }

    }

}
