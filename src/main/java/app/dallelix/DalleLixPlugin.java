/*
 * Exposes the app's signature-derived salt to Flutter over a method channel. Attaching to the
 * engine stores the application context and registers this object as the handler, a call to
 * getAppDalleLix then asks Md5Utils for the salt and returns it, and detaching removes the
 * handler.
 */
package app.dallelix;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Objects;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.jetbrains.annotations.NotNull;

public final class DalleLixPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    public MethodChannel channel;

    public Context context;

    @Override
    public void onAttachedToEngine(@NonNull @NotNull FlutterPlugin.FlutterPluginBinding binding) {
        // The application context is not tied to any single activity, so it stays usable for every
        // later call on this channel.
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "app_sign_salt");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull @NotNull FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(@NonNull @NotNull MethodCall call, @NonNull @NotNull MethodChannel.Result result) {
        // Only this method name gets a value; every other name goes to result.notImplemented().
        if (Objects.equals(call.method, "getAppDalleLix")) {
            result.success(new Md5Utils().getDalleLix(context));
            return;
        }
        result.notImplemented();
    }
}
