/*
 * Stand-in for Flutter's BinaryMessenger. Instead of encoded messages it passes MethodCall objects:
 * send plays Dart calling a channel, and sentToDart keeps what the platform side invokes on Dart.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    final Map<String, List<MethodCall>> sentToDart = new HashMap<>();

    /** Delivers a call from Dart to the handler set on the channel; none answers notImplemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    /** The calls that invokeMethod sent to Dart on the channel, oldest first. */
    public List<MethodCall> sentToDart(String channel) {
        return sentToDart.getOrDefault(channel, List.of());
    }
}
