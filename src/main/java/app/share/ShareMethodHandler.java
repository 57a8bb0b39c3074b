/*
 * Receives Flutter method-channel calls and handles only "share", passing the call to a
 * ShareDelegate. Every other method name is answered as not implemented.
 */
package app.share;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * 用于转发来自Flutter的调用
 */
public class ShareMethodHandler implements MethodChannel.MethodCallHandler {
    public static final String METHOD_SHARE = "share";

    public ShareDelegate delegate;

    public ShareMethodHandler(ShareDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        final String method = call.method;
        if (METHOD_SHARE.equals(method)) {
            // A non-Map argument throws before the delegate is called, so no result is sent for
            // that call.
            if (!(call.arguments instanceof Map)) throw new IllegalArgumentException("Map argument expected");
            delegate.share(call);
            // Success is reported with no value as soon as delegate.share returns.
            result.success(null);
        } else {
            result.notImplemented();
        }
    }
}
