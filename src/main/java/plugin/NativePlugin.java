/*
 * Wires the share method channel, when the engine attaches, to a ShareMethodHandler that wraps a
 * ShareDelegate built on the application context, and clears that handler on detach.
 */
package plugin;

import androidx.annotation.NonNull;

import app.share.ShareDelegate;
import app.share.ShareMethodHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

/**
 * The app's plugin for native handlers that have no plugin of their own.
 */
public final class NativePlugin implements FlutterPlugin {
    public static final String SHARE_CHANNEL = "com.zt.shareextend/share_extend";

    public MethodChannel shareChannel;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        shareChannel = new MethodChannel(binding.getBinaryMessenger(), SHARE_CHANNEL);
        shareChannel.setMethodCallHandler(
                new ShareMethodHandler(new ShareDelegate(binding.getApplicationContext())));
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Expects onAttachedToEngine to have set shareChannel, which is null until then; clearing
        // the handler stops further calls reaching the delegate.
        shareChannel.setMethodCallHandler(null);
    }
}
