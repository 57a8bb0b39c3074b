/*
 * Wraps a FlyLogServer in a logging front end. Each constructor stores the application context
 * globally, points the server at a log directory under the app's files dir and at an endpoint,
 * checks for a client-version change, and then sends an init probe. d, e and i build a LogProbe on
 * the caller's thread. They hand it to sendProbeAsync, which runs the make() serialization on
 * WorkThread; sendProbe does the same work inline. Both send paths do nothing while
 * Config.isEnable is false. Account fields live in the static AccountProbe.info, which every Probe
 * captures when it is constructed.
 */
package com.ixrenix.apaas.flylog;

import android.content.Context;

import com.ixrenix.apaas.flylog.probe.AccountProbe;
import com.ixrenix.apaas.flylog.probe.IProbe;
import com.ixrenix.apaas.flylog.probe.InitProbe;
import com.ixrenix.apaas.flylog.probe.LogProbe;
import com.ixrenix.apaas.flylog.probe.Priority;
import com.ixrenix.apaas.flylog.utils.AppInfo;
import com.ixrenix.apaas.flylog.utils.ApplicationContext;
import com.ixrenix.apaas.flylog.utils.DeviceInfo;
import com.ixrenix.apaas.flylog.utils.WorkThread;
import com.ixrenix.apaas.flylog.utils.sphelper.SPHelper;
import com.ixrenix.apaas.flylogserver.FlyLogServer;
import com.ixrenix.apaas.flylogserver.LogConfig;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@SuppressWarnings("unused")
public class FlyLog {

    private final FlyLogServer flyLogServer;

    public boolean consolePrintLog = true;

    /**
     * The device code is set before flyLogConstruct, so the init probe and each later probe read
     * the given code.
     */
    public FlyLog(@NonNull Context ctx, @NonNull String endpoint, @NonNull String logDir, @NonNull String deviceCode) {
        flyLogServer = new FlyLogServer();
        // The application context is stored instead of ctx, so an Activity passed in is not held
        // for the life of the process.
        ApplicationContext.context = ctx.getApplicationContext();
        DeviceInfo.setDeviceCode(deviceCode);
        flyLogConstruct(ctx, endpoint, logDir);
    }

    /**
     * Without a device code, DeviceInfo keeps whatever code it already holds.
     */
    public FlyLog(@NonNull Context ctx, @NonNull String endpoint, @NonNull String logDir) {
        flyLogServer = new FlyLogServer();
        ApplicationContext.context = ctx.getApplicationContext();
        flyLogConstruct(ctx, endpoint, logDir);
    }

    /**
     * Compares the client version saved under "flylog" with the running one. On the first run it
     * only stores the version. On a change, for example a saved "1.0" and a running "1.1", it
     * removes installId and firstInstall and stores "1.1", so the next InitProbe reports
     * firstinstall true again. Any failure is printed and ignored.
     */
    private void checkReinstall() {
        try {
            String nowClientVer = AppInfo.getClientVer();
            String savedClientVer = SPHelper.getString("flylog", "clientVer", "");

            // 第一次安装时设置版本
            if (savedClientVer.isEmpty()) {
                SPHelper.putString("flylog", "clientVer", nowClientVer);
                return;
            }

            // 若版本发生变化则重新生成InstallId
            if (!savedClientVer.equals(nowClientVer)) {
                SPHelper.put("flylog", editor -> {
                    editor.remove("installId");
                    editor.remove("firstInstall");
                    editor.putString("clientVer", nowClientVer);
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The server must be initialised before addLog. checkReinstall runs before the InitProbe is
     * built, so the probe's firstinstall value sees any flag that was just cleared. For example,
     * logDir "logs" becomes the files dir path followed by "/logs".
     */
    private void flyLogConstruct(@NonNull Context ctx, @NonNull String endpoint, @NonNull String logDir) {
        LogConfig logConfig = new LogConfig();
        logConfig.printInnerLog = false;
        logConfig.logDir = ctx.getFilesDir().getAbsolutePath() + "/" + logDir;
        logConfig.endpoint = endpoint;
        flyLogServer.init(logConfig);

        // 检测是否重新安装
        checkReinstall();

        // 发送初始化探针
        IProbe probe = new InitProbe();
        // The init probe is serialised and added on the constructing thread, not queued the way
        // the log methods are.
        flyLogServer.addLog(probe.make());
    }

    /**
     * 调试日志
     *
     * @param tag     标签，若为空则不添加
     * @param message 日志内容
     */
    public void d(@Nullable String tag, @NonNull String message) {
        // The LogProbe is built now, so its timestamps record the call time even though make()
        // runs later on the worker thread.
        sendProbeAsync(new SendProbeCallback() {
            @Override
            public IProbe cb() {
                return new LogProbe(Priority.d, tag, message);
            }
        });
    }

    /**
     * 错误日志
     *
     * @param tag     标签，若为空则不添加
     * @param message 日志内容
     */
    public void e(@Nullable String tag, @NonNull String message) {
        sendProbeAsync(new SendProbeCallback() {
            @Override
            public IProbe cb() {
                return new LogProbe(Priority.e, tag, message);
            }
        });
    }

    /**
     * 获取用户探针自定义字段
     *
     * @param <T> 范型
     * @return 用户探针自定义字段
     */
    @Nullable
    public <T extends AccountProbe> T getAccountProbe() {
        try {
            // The cast is unchecked, so this catch never sees a ClassCastException; a wrong T
            // fails at the caller's assignment instead.
            return (T) AccountProbe.info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 信息日志
     *
     * @param tag     标签，若为空则不添加
     * @param message 日志内容
     */
    public void i(@Nullable String tag, @NonNull String message) {
        sendProbeAsync(new SendProbeCallback() {
            @Override
            public IProbe cb() {
                return new LogProbe(Priority.i, tag, message);
            }
        });
    }

    /**
     * 发送探针事件
     *
     * @param sendProbeCallback 回调函数
     */
    public void sendProbe(SendProbeCallback sendProbeCallback) {
        try {
            // When logging is disabled it returns before the callback runs, so no probe is built
            // at all.
            if (!Config.isEnable || flyLogServer == null) {
                return;
            }

            // An exception from the callback, from make() or from addLog is printed and the probe
            // is dropped.
            IProbe probe = sendProbeCallback.cb();
            flyLogServer.addLog(probe.make());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 异步发送探针事件
     *
     * @param sendProbeCallback 回调函数
     */
    public void sendProbeAsync(SendProbeCallback sendProbeCallback) {
        try {
            if (!Config.isEnable || flyLogServer == null) {
                return;
            }

            // Only the probe is built on the caller's thread; make(), which reads the install and
            // device fields, runs later inside the queued task.
            final IProbe probe = sendProbeCallback.cb();
            WorkThread.queue(new Runnable() {
                @Override
                public void run() {
                    try {
                        flyLogServer.addLog(probe.make());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置用户探针信息
     *
     * @param info 探针信息
     */
    public void setAccountProbe(AccountProbe info) {
        // Replaces the shared object; probes already constructed keep the account object they
        // captured.
        AccountProbe.info = info;
    }

}
