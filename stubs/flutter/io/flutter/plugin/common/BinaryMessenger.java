// Stand-in for the Flutter embedding's BinaryMessenger (the embedding is not served).
// Channels pass calls by name; the codec is left out, so values travel as the standard codec
// would hand them over: maps, lists, strings, numbers, booleans and null.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

  void invokeMethod(String channel, MethodCall call, MethodChannel.Result callback);

  void setStreamHandler(String channel, EventChannel.StreamHandler handler);
}
