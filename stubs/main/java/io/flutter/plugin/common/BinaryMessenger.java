// Stand-in for the Flutter engine's messenger (the host, not rebuilt here): channels register their
// platform-side handler under their name, and messages to Dart go out through send.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers a MethodCallHandler or StreamHandler for a channel; null removes it. */
    void setMessageHandler(String channel, Object handler);

    /** A method call from the platform to Dart on a channel. */
    void send(String channel, String method, Object arguments);
}
