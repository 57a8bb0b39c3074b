/*
 * Manages uni-app mini programs through the DCloud UniMP SDK singleton, which is obtained lazily
 * on first use. Opening an app launches it at once when the SDK already has it. Otherwise the
 * app's .wgt package is copied from the assets' apps folder to the cache on a background thread,
 * released to the run path and then launched. Each launch is posted to the main looper with a 100
 * ms delay. Every opened mini program is stored in an instance map keyed by instance id, which the
 * show, hide, close and status methods look up.
 */
package app.uniapp;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import io.dcloud.feature.sdk.DCSDKInitConfig;
import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.sdk.Interface.IUniMP;
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration;
import io.dcloud.feature.unimp.config.UniMPReleaseConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public final class UniMPManager implements UniMPApi {
    @NotNull
    public static final String DEFAULT_APP_ID = "__UNI__XXXXXXX";
    @NotNull
    public static final Companion Companion = new Companion();
    @NotNull
    public static final UniMPManager INSTANCE = new UniMPManager();

    /**
     * Set by initialize to the application context; the methods here take their context as a
     * parameter rather than reading this field.
     */
    @Nullable
    public Context context;
    /**
     * Delegates to SdkProvider, so DCUniMPSDK.getInstance runs on the first getSdk call.
     */
    @NotNull
    public final Lazy sdk$delegate = LazyKt.lazy(SdkProvider.INSTANCE);
    /**
     * Insertion-ordered, so getAppIds lists apps in the order they were stored; a repeated key
     * replaces the earlier entry.
     */
    @NotNull
    public Map<String, IUniMP> instances = new LinkedHashMap<>();

    public static final UniMPManager getInstance() {
        return INSTANCE;
    }

    /**
     * Static bridge that lets the inner install task reach the SDK through its owner.
     */
    public static final DCUniMPSDK sdkOf(UniMPManager manager) {
        return manager.getSdk();
    }

    public static final void launchAppOf(UniMPManager manager, Context context, String appId, String path, JSONObject extraData) {
        manager.launchApp(context, appId, path, extraData);
    }

    public static final void openAndStore(String appId, UniMPManager manager, Context context,
            UniMPOpenConfiguration configuration, String instanceId) {
        try {
            // An empty app id falls back to the default id.
            String targetAppId = appId.length() == 0 ? DEFAULT_APP_ID : appId;
            IUniMP mp = manager.getSdk().openUniMP(context, targetAppId, configuration);
            // Without an instance id the mini program is stored under its hash code
            String key = instanceId == null ? String.valueOf(mp.hashCode()) : instanceId;
            // Reusing an instance id overwrites the earlier mini program, which can then no longer
            // be shown, hidden or closed through this map.
            manager.instances.put(key, mp);
        } catch (Throwable thrown) {
            // This runs inside the posted Runnable, so a failure from openUniMP is rethrown
            // unchecked on the main thread.
            throw sneakyThrow(thrown);
        }
    }

    @Nullable
    public final Context getContext() {
        return this.context;
    }

    public final void setContext(@Nullable Context context) {
        this.context = context;
    }

    @Override
    public boolean showApp(@NotNull String instanceId) {
        IUniMP mp = this.instances.get(instanceId);
        // False when no mini program is stored under the id or when the SDK reports that showing
        // failed.
        return mp != null && mp.showUniMP();
    }

    @Override
    public boolean closeApp(@NotNull String instanceId) {
        IUniMP mp = this.instances.get(instanceId);
        boolean closed = mp != null && mp.closeUniMP();
        // Only a successful close drops the entry; after a failed close it stays, so the close can
        // be attempted again.
        if (closed) {
            this.instances.remove(instanceId);
        }
        return closed;
    }

    @Override
    @NotNull
    public List<String> getAppIds() {
        List<String> appIds = new ArrayList<>();
        for (Map.Entry<String, IUniMP> entry : this.instances.entrySet()) {
            // One entry per stored instance, so an app opened under two instance ids appears
            // twice.
            appIds.add(entry.getValue().getAppid());
        }
        return appIds;
    }

    @Override
    public boolean openApp(@NotNull Context context, @NotNull String appId, @Nullable String path,
            @Nullable JSONObject extraData, @Nullable InstallCallback callback) throws IOException {
        // For an installed app the callback reports true immediately, before the delayed open in
        // launchApp has run.
        if (getSdk().isExistsApp(appId)) {
            launchApp(context, appId, path, extraData);
            if (callback != null) {
                callback.onResult(true);
            }
        } else {
            // Otherwise install from assets first, and launch only when the install callback
            // reports success.
            installFromAssets(context, appId, new InstallCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        UniMPManager.launchAppOf(UniMPManager.this, context, appId, path, extraData);
                    }
                    if (callback != null) {
                        callback.onResult(success);
                    }
                }
            });
        }
        // Returns true whenever it returns normally; whether the app actually opened is known only
        // through the callback.
        return true;
    }

    @Override
    public boolean hideApp(@NotNull String instanceId) {
        IUniMP mp = this.instances.get(instanceId);
        return mp != null && mp.hideUniMP();
    }

    @Override
    @Nullable
    public String getAppId(@NotNull String instanceId) {
        IUniMP mp = this.instances.get(instanceId);
        if (mp != null) {
            return mp.getAppid();
        }
        return null;
    }

    @Override
    public void initialize(@NotNull Context context) {
        // The guard keeps repeated calls from reinitializing the SDK or replacing the stored
        // context.
        if (!getSdk().isInitialize()) {
            this.context = context.getApplicationContext();

            // The SDK is configured with the capsule hidden, fixed menu font settings, background
            // running enabled and launching from recents disabled.
            getSdk().initialize(this.context, new DCSDKInitConfig.Builder().setCapsule(false).setMenuDefFontSize("16px").setMenuDefFontColor("#ff00ff").setMenuDefFontWeight("normal").setEnableBackground(true).setUniMPFromRecents(false).build());
        }
    }

    @Override
    public boolean openAppById(@NotNull Context context, @NotNull String appId) throws IOException {
        return openApp(context, appId, null, null, null);
    }

    @Override
    public boolean isRunning(@NotNull String instanceId) {
        IUniMP iUniMP = this.instances.get(instanceId);
        // False for an unknown instance id.
        return iUniMP != null ? iUniMP.isRuning() : false;
    }

    public static final class Companion {
        @NotNull
        public final UniMPManager getInstance() {
            return UniMPManager.getInstance();
        }

        public Companion() {
        }
    }

    /**
     * The Lazy holds an untyped value, so it is cast back to the SDK type here.
     */
    public final DCUniMPSDK getSdk() {
        return (DCUniMPSDK)this.sdk$delegate.getValue();
    }

    /**
     * The lock covers only the asset scan and the install decision; the copy and release run later
     * on a separate thread.
     */
    public final synchronized void installFromAssets(@NotNull Context context, @NotNull String appId,
            @Nullable InstallCallback callback) throws IOException {
        AssetManager assets = context.getAssets();
        String[] files = assets.list("apps");
        // Bundled packages are named "<appId>@<version>.wgt"
        String packageFile = null;
        if (files != null) {
            for (String file : files) {
                // The "@" in the prefix keeps "demo" from matching "demo2@...". The first matching
                // name in the listing wins.
                if (StringsKt.startsWith(file, appId + "@", false) && StringsKt.endsWith(file, ".wgt", false)) {
                    packageFile = file;
                    break;
                }
            }
        }
        // A newer packaged version is installed even when the app already exists, which updates
        // it.
        if (packageFile != null && !StringsKt.isBlank(packageFile) && hasNewerVersion(appId, packageFile)) {
            installApp(context, assets, appId, packageFile, callback);
            return;
        }
        // With no newer package, install only when the SDK lacks the app. If the app exists, or no
        // package was found, the callback gets false.
        if (!getSdk().isExistsApp(appId) && packageFile != null) {
            installApp(context, assets, appId, packageFile, callback);
        } else if (callback != null) {
            callback.onResult(false);
        }
    }

    public final boolean hasNewerVersion(String appId, String fileName) {
        // The fifth dot-separated part after the "@" is the packaged version code
        List<String> parts = StringsKt.split(
                CollectionsKt.last(StringsKt.split(fileName, new String[]{"@"}, false, 0)),
                new String[]{"."}, false, 0);
        if (parts.size() > 4) {
            String packagedCode = parts.get(4);
            String fallbackCode = "0";
            if (packagedCode == null) {
                packagedCode = "0";
            }
            JSONObject appVersionInfo = getSdk().getAppVersionInfo(appId);
            if (appVersionInfo != null) {
                try {
                    String code = appVersionInfo.getString("code");
                    String installedCode = code != null ? code : fallbackCode;
                    if (Integer.parseInt(packagedCode) > Integer.parseInt(installedCode)) {
                        return true;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return false;
    }

    public final void installApp(Context context, AssetManager manager, String appId, String fileName, InstallCallback callback) {
        // Starts a non-daemon thread immediately with default name and priority, so the callback
        // is invoked off the caller's thread.
        ThreadsKt.thread(true, false, null, null, -1, new InstallTask(manager, fileName, context, this, appId, callback));
    }

    public final void launchApp(Context context, String appId, String path, JSONObject extraData) {
        try {
            UniMPOpenConfiguration configuration = new UniMPOpenConfiguration();
            if (path != null) {
                configuration.path = path;
            }
            if (extraData != null) {
                configuration.extraData = extraData;
            }
            JSONObject common;
            String instanceId;
            // When extraData is given, it must hold a "common" object with an "instanceId" string;
            // getJSONObject and getString throw when either is missing, and the exception
            // propagates through sneakyThrow.
            if (extraData != null && (common = extraData.getJSONObject("common")) != null) {
                instanceId = common.getString("instanceId");
            } else {
                instanceId = null;
            }
            // The 100 ms delay means the instance is not yet in the map when this method returns.
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> openAndStore(appId, this, context, configuration, instanceId), 100L);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is erased, so any throwable escapes unchecked; the
        // RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * Function0 body run by the thread started in installApp.
     */
    public static final class InstallTask extends Lambda<Unit> implements Function0<Unit> {
        public final AssetManager manager;
        public final String fileName;
        public final Context context;
        public final String appId;
        public final InstallCallback callback;
        public final UniMPManager owner;

        public InstallTask(AssetManager manager, String fileName, Context context, UniMPManager owner, String appId, InstallCallback callback) {
            super(0);
            this.manager = manager;
            this.fileName = fileName;
            this.context = context;
            this.owner = owner;
            this.appId = appId;
            this.callback = callback;
        }

        /**
         * Any code other than 1 is reported as failure; data is ignored.
         */
        public static final void onInstallResult(InstallCallback callback, int code, Object data) {
            if (callback != null) {
                // The SDK reports a successful release with code 1.
                callback.onResult(code == 1);
            }
        }

        public final void doInstall() {
            // The cache copy keeps the asset's file name, so a later install overwrites the
            // earlier copy.
            File cacheFile = new File(this.context.getCacheDir(), this.fileName);
            try (InputStream inputStream = this.manager.open("apps/" + this.fileName);
                    FileOutputStream fos = new FileOutputStream(cacheFile)) {
                byte[] buffer = new byte[8192];
                while (true) {
                    int len = inputStream.read(buffer);
                    // read returns -1 at the end of the stream, which ends the copy and hands the
                    // cached file to the SDK.
                    if (len > 0) {
                        fos.write(buffer, 0, len);
                    } else {
                        UniMPReleaseConfiguration releaseConfiguration = new UniMPReleaseConfiguration();
                        releaseConfiguration.wgtPath = cacheFile.getAbsolutePath();
                        // The SDK unpacks the cached package for this app id and reports the
                        // outcome through onInstallResult.
                        UniMPManager.sdkOf(this.owner).releaseWgtToRunPath(this.appId, releaseConfiguration,
                                (code, data) -> onInstallResult(this.callback, code, data));
                        return;
                    }
                }
            } catch (Exception e) {
                // A failure while opening or copying the asset reports false directly, without
                // calling the SDK.
                if (this.callback != null) {
                    this.callback.onResult(false);
                }
            }
        }

        @Override
        public Unit invoke() {
            doInstall();
            return Unit.INSTANCE;
        }
    }

    /**
     * Supplier for the lazy sdk delegate; it always returns the SDK's own singleton.
     */
    public static final class SdkProvider extends Lambda<DCUniMPSDK> implements Function0<DCUniMPSDK> {
        public static final SdkProvider INSTANCE = new SdkProvider();

        public SdkProvider() {
            super(0);
        }

        @Override
        public final DCUniMPSDK invoke() {
            return DCUniMPSDK.getInstance();
        }
    }
}
