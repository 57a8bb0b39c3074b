// Stand-in for the uni-mini-program runtime's SDK entry (DCUniMPSDK). It keeps the installed
// packages under the app's files dir (unimp/<appId>): a .wgt is a zip with manifest.json, releasing
// one unpacks it there and its manifest's "version" ({name, code}) is the installed version. Opened
// mini-programs are instances that are running and shown, hide, show and close; no page runs.
package io.dcloud.feature.sdk;

import android.content.Context;
import io.dcloud.feature.sdk.Interface.IUniMP;
import io.dcloud.feature.unimp.config.IUniMPReleaseCallBack;
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration;
import io.dcloud.feature.unimp.config.UniMPReleaseConfiguration;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.json.JSONException;
import org.json.JSONObject;

public class DCUniMPSDK {
  private static final DCUniMPSDK INSTANCE = new DCUniMPSDK();
  private Context context;
  private final Map<String, UniMP> running = new HashMap<>();

  public static DCUniMPSDK getInstance() {
    return INSTANCE;
  }

  public synchronized boolean isInitialize() {
    return context != null;
  }

  /**
   * The config is ignored and no runtime is started: only the application context is kept, so
   * isInitialize reports just whether this method ran.
   */
  public synchronized void initialize(Context context, DCSDKInitConfig config) {
    this.context = context.getApplicationContext();
  }

  private File runPath(String appId) {
    return new File(context.getFilesDir(), "unimp/" + appId);
  }

  public synchronized boolean isExistsApp(String appId) {
    return context != null && new File(runPath(appId), "manifest.json").isFile();
  }

  /** The installed package's manifest "version" ({name, code}), or null when none is installed. */
  public synchronized JSONObject getAppVersionInfo(String appId) {
    if (!isExistsApp(appId)) {
      return null;
    }
    try {
      byte[] manifest = Files.readAllBytes(new File(runPath(appId), "manifest.json").toPath());
      return new JSONObject(new String(manifest, StandardCharsets.UTF_8)).optJSONObject("version");
    } catch (IOException | JSONException e) {
      return null;
    }
  }

  /** Unpacks the .wgt into the app's run path; the callback gets 1 and the path, or -1 and why. */
  public void releaseWgtToRunPath(String appId, UniMPReleaseConfiguration config, IUniMPReleaseCallBack callBack) {
    int code;
    Object result;
    synchronized (this) {
      try {
        if (context == null) {
          throw new IOException("not initialized");
        }
        File target = runPath(appId);
        File staging = new File(target.getPath() + ".new");
        delete(staging);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(config.wgtPath))) {
          for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            File file = new File(staging, entry.getName());
            if (!file.getCanonicalPath().startsWith(staging.getCanonicalPath() + File.separator)) {
              throw new IOException("bad entry " + entry.getName());
            }
            if (entry.isDirectory()) {
              file.mkdirs();
            } else {
              file.getParentFile().mkdirs();
              Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
          }
        }
        File manifest = new File(staging, "manifest.json");
        new JSONObject(new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8));
        delete(target);
        if (!staging.renameTo(target)) {
          throw new IOException("cannot install " + target);
        }
        code = 1;
        result = target.getPath();
      } catch (IOException | JSONException e) {
        code = -1;
        result = e.toString();
      }
    }
    if (callBack != null) {
      callBack.onCallBack(code, result);
    }
  }

  private static void delete(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    file.delete();
  }

  /** Opens an installed mini-program: its running instance, shown again, or a new one. */
  public synchronized IUniMP openUniMP(Context context, String appId, UniMPOpenConfiguration config) throws Exception {
    if (!isExistsApp(appId)) {
      throw new Exception("mini-program not installed: " + appId);
    }
    UniMP mp = running.get(appId);
    if (mp == null) {
      mp = new UniMP(appId);
      running.put(appId, mp);
    }
    mp.shown = true;
    return mp;
  }

  private final class UniMP implements IUniMP {
    private final String appId;
    private boolean shown;

    UniMP(String appId) {
      this.appId = appId;
    }

    @Override
    public String getAppid() {
      return appId;
    }

    @Override
    public boolean isRuning() {
      synchronized (DCUniMPSDK.this) {
        return running.get(appId) == this;
      }
    }

    @Override
    public boolean showUniMP() {
      synchronized (DCUniMPSDK.this) {
        return isRuning() && (shown = true);
      }
    }

    @Override
    public boolean hideUniMP() {
      synchronized (DCUniMPSDK.this) {
        if (!isRuning()) {
          return false;
        }
        shown = false;
        return true;
      }
    }

    @Override
    public boolean closeUniMP() {
      synchronized (DCUniMPSDK.this) {
        return running.remove(appId, this);
      }
    }
  }
}
