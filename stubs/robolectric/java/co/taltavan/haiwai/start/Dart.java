// Part of the start: plays the Dart side of the Flutter host (not rebuilt here) for a MainActivity
// run under Robolectric. Calls go through the engine's DartExecutor stand-in; replies, events and
// the plugins' calls to Dart are waited for while the main looper idles.
package co.taltavan.haiwai.start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.taltavan.haiwai.haiwaiyaoqi_android.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class Dart {

    /** A method call's reply: kind is success, error, notImplemented, missing (no handler) or timeout. */
    public static final class Reply {
        public final String kind;
        public final Object value;
        public final String code;
        public final String message;

        Reply(String kind, Object value, String code, String message) {
            this.kind = kind;
            this.value = value;
            this.code = code;
            this.message = message;
        }

        @Override
        public String toString() {
            return kind + (value != null ? " " + value : "") + (code != null ? " " + code + " " + message : "");
        }
    }

    /** A plugin's invokeMethod to Dart. */
    public static final class Message {
        public final String channel;
        public final String method;
        public final Object arguments;

        Message(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }
    }

    private final ActivityController<MainActivity> controller;
    private final DartExecutor executor;
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    private volatile Consumer<Message> onMessage;

    private Dart(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.executor = controller.get().getFlutterEngine().getDartExecutor();
        executor.setDartReceiver((channel, method, arguments) -> {
            Message m = new Message(channel, method, arguments);
            messages.add(m);
            Consumer<Message> each = onMessage;
            if (each != null) {
                each.accept(m);
            }
        });
    }

    /** Builds and starts MainActivity as the host does, and plays its Dart side. */
    public static Dart start() {
        return new Dart(Robolectric.buildActivity(MainActivity.class).setup());
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** Destroys the activity, so that every plugin detaches. */
    public void finish() {
        controller.pause().stop().destroy();
    }

    public void onMessage(Consumer<Message> each) {
        onMessage = each;
    }

    /** Calls a method without waiting: the reply is set once it comes, "missing" at once with no handler. */
    public AtomicReference<Reply> send(String channel, String method, Object arguments) {
        AtomicReference<Reply> reply = new AtomicReference<>();
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                reply.set(new Reply("success", value, null, null));
            }

            @Override
            public void error(String code, String message, Object details) {
                reply.set(new Reply("error", details, code, message));
            }

            @Override
            public void notImplemented() {
                reply.set(new Reply("notImplemented", null, null, null));
            }
        };
        if (!executor.invokeMethod(channel, method, arguments, result)) {
            reply.set(new Reply("missing", null, null, "no handler on " + channel));
        }
        return reply;
    }

    /** Calls a method and waits for its reply (40 s at the most). */
    public Reply call(String channel, String method, Object arguments) {
        AtomicReference<Reply> reply = send(channel, method, arguments);
        idleUntil(() -> reply.get() != null, 40_000);
        return reply.get() != null ? reply.get() : new Reply("timeout", null, null, null);
    }

    /** Listens to a stream; each event goes to each. False when no stream handler is there. */
    public boolean listen(String channel, Consumer<Object> each) {
        return executor.listen(channel, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                each.accept(event);
            }

            @Override
            public void error(String code, String message, Object details) {
                each.accept("error " + code + " " + message);
            }

            @Override
            public void endOfStream() {
            }
        });
    }

    /** Listens to a stream and gives the live list of its events. */
    public List<Object> listen(String channel) {
        List<Object> events = new CopyOnWriteArrayList<>();
        listen(channel, events::add);
        return events;
    }

    public boolean cancel(String channel) {
        return executor.cancel(channel, null);
    }

    /** Waits for the next call to Dart of that method and takes it; null on timeout. */
    public Message awaitMessage(String method, long timeoutMs) {
        final Message[] found = new Message[1];
        idleUntil(() -> {
            for (Message m : messages) {
                if (m.method.equals(method)) {
                    messages.remove(m);
                    found[0] = m;
                    return true;
                }
            }
            return false;
        }, timeoutMs);
        return found[0];
    }

    /** Idles the main looper until done or the time is up; gives done. */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return done.getAsBoolean();
            }
        }
    }
}
