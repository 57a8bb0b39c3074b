/*
 * Connects Flutter to the push singleton through a method channel and an event channel.
 * onAttachedToEngine creates both channels, makes a PushEventStreamHandler the event-channel
 * handler, and hands that same handler to PushManager so native messages reach Dart. onMethodCall
 * accepts only sendDataToNative and routes its type field to configurePush or bindAlias, answering
 * with a status map or an error code. onDetachedFromEngine unhooks both channels and drops the
 * handler and manager references; after that, sendEventToFlutter does nothing, and configurePush
 * and bindAlias skip the manager but can still report success.
 */
package app.push;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class PushNotificationPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    public static final String TAG = "Push_PushNotificationPlugin";
    public MethodChannel methodChannel;
    public EventChannel eventChannel;
    public EventChannel.EventSink eventSink;
    public PushEventStreamHandler streamHandler;

    public PushManager pushManager;

    public static final Companion Companion = new Companion();
    public static final String METHOD_CHANNEL_NAME = "push_notification";
    public static final String EVENT_CHANNEL_NAME = "push_notification_events";

    public static final class Companion {

    }

    /**
     * Delegates to the shared PushEventStreamHandler so that the sink lands where PushManager and
     * sendEventToFlutter read it; after detach the handler is null and the call is dropped.
     */
    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        PushEventStreamHandler pushEventStreamHandler = this.streamHandler;
        if (pushEventStreamHandler != null) {
            pushEventStreamHandler.onListen(arguments, events);
        }

    }

    @Override
    public void onCancel(Object arguments) {
        PushEventStreamHandler pushEventStreamHandler = this.streamHandler;
        if (pushEventStreamHandler != null) {
            pushEventStreamHandler.onCancel(arguments);
        }

    }

    public final boolean bindAlias(Map<String, ? extends Object> data) {
        Object aliasValue = data != null ? data.get("alias") : null;
        String alias = aliasValue instanceof String ? (String) aliasValue : null;
        // Only a missing or non-String alias returns false; an empty string passes here, is then
        // skipped by PushManager.bindAlias, and still yields true.
        if (alias == null) {
            return false;
        }
        // After detach the manager is null, so the call reports success without binding anything.
        PushManager pushManager = this.pushManager;
        if (pushManager != null) {
            pushManager.bindAlias(alias);
        }
        return true;
    }

    public final boolean configurePush(Map<String, ? extends Object> data) {
        if (data == null) return false;
        Object appIdValue = data.get("appId");
        String appId = appIdValue instanceof String ? (String) appIdValue : null;
        Object appKeyValue = data.get("appKey");
        String appKey = appKeyValue instanceof String ? (String) appKeyValue : null;
        Object appSecretValue = data.get("appSecret");
        String appSecret = appSecretValue instanceof String ? (String) appSecretValue : null;
        Object bridgeAddressValue = data.get("bridgeAddress");
        String bridgeAddress = bridgeAddressValue instanceof String ? (String) bridgeAddressValue : null;
        // All four values must be Strings; for example, a map without bridgeAddress, or with appId
        // sent as a number, returns false, and the method call answers CONFIG_ERROR.
        if (appId == null || appKey == null || appSecret == null || bridgeAddress == null) {
            return false;
        }
        PushManager pushManager = this.pushManager;
        if (pushManager != null) {
            // configure also starts the push client, so a successful config call initialises it
            // straight away.
            pushManager.configure(appId, appKey, appSecret, bridgeAddress);
        }
        return true;
    }

    public final void sendEventToFlutter(Map<String, ? extends Object> data) {
        PushEventStreamHandler pushEventStreamHandler = this.streamHandler;
        // The sink is checked here and again before success, so a sink cleared between the two
        // reads is skipped rather than used.
        if ((pushEventStreamHandler != null ? pushEventStreamHandler.getEventSink() : null) == null) {
            return;
        }

        try {
            PushEventStreamHandler pushEventStreamHandler2 = this.streamHandler;
            if (pushEventStreamHandler2 != null) {
                EventChannel.EventSink eventSinkFinal = pushEventStreamHandler2.getEventSink();
                if (eventSinkFinal != null) {
                    // The map goes through the channel codec as it is, unlike
                    // PushManager.dispatchMessage, which sends JSON text.
                    eventSinkFinal.success(data);
                }
            }
        } catch (Exception e) {
            // delivery failures are ignored
        }
    }

    public final void setStreamHandler(PushEventStreamHandler streamHandler) {
        this.streamHandler = streamHandler;
    }

    public final void setPushManager(PushManager pushManager) {
        this.pushManager = pushManager;
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // The channel names must match the ones the Dart side opens, or calls and events never
        // meet.
        this.methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), METHOD_CHANNEL_NAME);
        this.methodChannel.setMethodCallHandler(this);

        this.eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), EVENT_CHANNEL_NAME);
        // The same handler instance is registered on the event channel and given to PushManager,
        // so dispatchMessage writes to whichever sink Dart's listen supplied.
        this.streamHandler = new PushEventStreamHandler();
        this.eventChannel.setStreamHandler(this.streamHandler);

        // On a later attach, getInstance returns the existing singleton, which then gets the new
        // handler.
        this.pushManager = PushManager.Companion.getInstance(flutterPluginBinding.getApplicationContext());
        this.pushManager.setEventSink(this.streamHandler);

    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Clearing both handlers stops Dart calls and listen requests from reaching this instance.
        this.methodChannel.setMethodCallHandler(null);
        this.eventChannel.setStreamHandler(null);
        this.streamHandler = null;
        this.pushManager = null;

    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {

        // Arguments must be a Map with a String type and a Map data, for example type configInfo
        // with data holding appId, appKey, appSecret and bridgeAddress.
        if (Objects.equals(methodCall.method, "sendDataToNative")) {
            try {
                Object arguments = methodCall.arguments;
                Map data = arguments instanceof Map ? (Map) arguments : null;
                if (data == null) {
                    result.error("INVALID_ARGUMENT", "Data is null", null);
                    return;
                }

                Object typeValue = data.get("type");
                String type = typeValue instanceof String ? (String) typeValue : null;
                Object payloadValue = data.get("data");
                // A data value that is not a Map becomes null, which configurePush and bindAlias
                // turn into false and thus CONFIG_ERROR or BIND_ERROR.
                Map payload = payloadValue instanceof Map ? (Map) payloadValue : null;

                if (Objects.equals(type, "configInfo")) {
                    boolean success = configurePush(payload);
                    if (success) {
                        result.success(Collections.singletonMap("status", "success"));
                        return;
                    } else {
                        result.error("CONFIG_ERROR", "Failed to parse config data", null);
                        return;
                    }
                } else if (Objects.equals(type, "bindAlias")) {
                    boolean success = this.bindAlias(payload);
                    if (success) {
                        result.success(Collections.singletonMap("status", "success"));
                        return;
                    } else {
                        result.error("BIND_ERROR", "Failed to bind alias", null);
                        return;
                    }
                } else {
                    // A missing or non-String type is null here, giving the message "Unknown
                    // method type: null".
                    result.error("UNKNOWN_METHOD", "Unknown method type: " + type, null);
                    return;
                }
            } catch (Exception e) {
                // An exception thrown anywhere in this branch still completes the Dart call,
                // carrying the exception's message.
                result.error("INTERNAL_ERROR",
                        e.getMessage(), null);
            }
        } else {
            // Any other method name gets notImplemented, which Dart receives as a
            // MissingPluginException.
            result.notImplemented();
        }

    }
}
