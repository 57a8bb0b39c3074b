/*
 * Defines the host operations on mini-programs in two key spaces. openApp and openAppById take an
 * app id, and openApp may also take a start path, extra data and an install callback. The
 * per-program calls take the instance id of an opened program, and getAppId maps that instance id
 * back to its app id.
 */
package app.uniapp;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * The mini-program host: opened mini-programs are looked up by their instance id.
 */
public interface UniMPApi {
    void initialize(@NotNull Context context);

    boolean openApp(@NotNull Context context, @NotNull String appId, @Nullable String path,
            @Nullable JSONObject extraData, @Nullable InstallCallback callback) throws IOException;

    boolean openAppById(@NotNull Context context, @NotNull String appId) throws IOException;

    @Nullable
    String getAppId(@NotNull String instanceId);

    @NotNull
    List<String> getAppIds();

    boolean isRunning(@NotNull String instanceId);

    boolean showApp(@NotNull String instanceId);

    boolean hideApp(@NotNull String instanceId);

    boolean closeApp(@NotNull String instanceId);
}
