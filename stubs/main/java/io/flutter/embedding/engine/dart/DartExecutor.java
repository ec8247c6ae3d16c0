// Stand-in for the Flutter engine's Dart side (the host, not rebuilt here): holds the handlers the
// channels register and lets a caller play Dart, calling methods, listening to streams and
// receiving what the platform sends.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    /** Receives the platform's method calls to Dart. */
    public interface DartReceiver {
        void onMessage(String channel, String method, Object arguments);
    }

    private final Map<String, Object> handlers = new ConcurrentHashMap<>();
    private volatile DartReceiver receiver;

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, String method, Object arguments) {
        DartReceiver r = receiver;
        if (r != null) {
            r.onMessage(channel, method, arguments);
        }
    }

    public void setDartReceiver(DartReceiver receiver) {
        this.receiver = receiver;
    }

    /** Dart calls a method on a channel; false when no method handler is registered there. */
    public boolean invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        Object h = handlers.get(channel);
        if (!(h instanceof MethodChannel.MethodCallHandler)) {
            return false;
        }
        ((MethodChannel.MethodCallHandler) h).onMethodCall(new MethodCall(method, arguments), result);
        return true;
    }

    /** Dart listens to a stream; false when no stream handler is registered there. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        Object h = handlers.get(channel);
        if (!(h instanceof EventChannel.StreamHandler)) {
            return false;
        }
        ((EventChannel.StreamHandler) h).onListen(arguments, sink);
        return true;
    }

    /** Dart stops listening to a stream; false when no stream handler is registered there. */
    public boolean cancel(String channel, Object arguments) {
        Object h = handlers.get(channel);
        if (!(h instanceof EventChannel.StreamHandler)) {
            return false;
        }
        ((EventChannel.StreamHandler) h).onCancel(arguments);
        return true;
    }
}
