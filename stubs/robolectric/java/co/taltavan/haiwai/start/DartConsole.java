// The start: runs MainActivity under Robolectric and plays the Dart side of the Flutter host (not
// rebuilt here) on stdin/stdout, one line a call. See README.md for the line format.
package co.taltavan.haiwai.start;

import android.content.Context;

import co.taltavan.haiwai.standin.BuiltInCamera;
import co.taltavan.haiwai.standin.PermissionDialog;
import co.taltavan.haiwai.standin.UsbPrinterDevice;
import co.taltavan.haiwai.standin.UvcCameraDevice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DartConsole {

    private static final String EOF = "\u0000eof";
    private static final Gson GSON = new Gson();
    private static final PrintStream OUT =
            new PrintStream(new FileOutputStream(java.io.FileDescriptor.out), true, StandardCharsets.UTF_8);
    private int files;

    public static void main(String[] args) {
        runAndExit(DartConsole.class);
    }

    /** Runs a Robolectric-run class through JUnitCore, then ends the JVM. */
    static void runAndExit(Class<?> test) {
        org.junit.runner.Result result = JUnitCore.runClasses(test);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric leaves a non-daemon thread behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.put(line);
                }
            } catch (IOException | InterruptedException ignored) {
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();

        Dart dart = Dart.start();
        dart.onMessage(m -> OUT.println("invoke " + m.channel + " " + m.method + " " + json(m.arguments)));
        OUT.println("ready");
        while (true) {
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            if (line == null) {
                Dart.idleUntil(() -> true, 0);
                continue;
            }
            if (line.equals(EOF) || line.trim().equals("quit")) {
                break;
            }
            if (!line.isBlank() && !line.startsWith("#")) {
                try {
                    OUT.println(handle(dart, line.trim()));
                } catch (Exception e) {
                    OUT.println("failed " + e);
                }
            }
        }
        dart.finish();
    }

    private String handle(Dart dart, String line) throws IOException {
        String[] w = line.split("\\s+", 3);
        Context context = dart.activity().getApplicationContext();
        switch (w[0]) {
            case "listen":
                return dart.listen(w[1], e -> OUT.println("event " + w[1] + " " + json(e)))
                        ? "listening " + w[1] : "missing: no stream handler on " + w[1];
            case "cancel":
                return dart.cancel(w[1]) ? "cancelled " + w[1] : "missing: no stream handler on " + w[1];
            case "wait":
                long until = System.currentTimeMillis() + Long.parseLong(w[1]);
                Dart.idleUntil(() -> System.currentTimeMillis() >= until, Long.parseLong(w[1]) + 1000);
                return "waited " + w[1];
            case "android":
                if (w.length < 3 || !w[1].equals("camera")) {
                    return "failed: expected android camera <picture>";
                }
                BuiltInCamera.attach(new File(w[2]));
                return "attached android camera";
            case "usb":
                String[] u = line.split("\\s+");
                switch (u[1]) {
                    case "printer":
                        UsbPrinterDevice.attach(context, hex(u[2]), hex(u[3]), u[4], new File(u[5]));
                        return "attached printer " + u[2] + ":" + u[3] + " " + u[4];
                    case "camera":
                        UvcCameraDevice.attach(context, hex(u[2]), hex(u[3]), new File(u[4]));
                        return "attached camera " + u[2] + ":" + u[3];
                    case "camera-picture":
                        UvcCameraDevice.setPicture(hex(u[2]), hex(u[3]), new File(u[4]));
                        return "picture " + u[4];
                    case "dialog":
                        PermissionDialog.setGrant(u[2].equals("grant"));
                        return "dialog " + u[2];
                    default:
                        return "failed: unknown usb line";
                }
            default:
                if (w.length < 2) {
                    return "failed: expected <channel> <method> [json]";
                }
                Object arguments = w.length > 2 ? value(JsonParser.parseString(w[2])) : null;
                Dart.Reply reply = dart.call(w[0], w[1], arguments);
                switch (reply.kind) {
                    case "success":
                        if (reply.value instanceof byte[]) {
                            byte[] bytes = (byte[]) reply.value;
                            File file = new File(System.getProperty("java.io.tmpdir"),
                                    "reply-" + ProcessHandle.current().pid() + "-" + (++files) + ".bin");
                            try (FileOutputStream out = new FileOutputStream(file)) {
                                out.write(bytes);
                            }
                            return "success bytes " + bytes.length + " " + file;
                        }
                        return "success " + json(reply.value);
                    case "error":
                        return "error " + reply.code + " " + reply.message;
                    case "missing":
                        return "missing: " + reply.message;
                    default:
                        return reply.kind;
                }
        }
    }

    private static int hex(String s) {
        return Integer.parseInt(s, 16);
    }

    /** JSON to what Flutter's codec gives: Integer, Long or Double; byte[] for an array of integers. */
    static Object value(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            e.getAsJsonObject().entrySet().forEach(en -> map.put(en.getKey(), value(en.getValue())));
            return map;
        }
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            List<Object> list = new ArrayList<>();
            boolean integers = a.size() > 0;
            for (JsonElement x : a) {
                Object v = value(x);
                integers &= v instanceof Integer;
                list.add(v);
            }
            if (integers) {
                byte[] bytes = new byte[list.size()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) (int) (Integer) list.get(i);
                }
                return bytes;
            }
            return list;
        }
        if (e.getAsJsonPrimitive().isBoolean()) {
            return e.getAsBoolean();
        }
        if (e.getAsJsonPrimitive().isString()) {
            return e.getAsString();
        }
        BigDecimal n = e.getAsBigDecimal();
        try {
            long l = n.longValueExact();
            return l == (int) l ? (Object) (int) l : (Object) l;
        } catch (ArithmeticException notWhole) {
            return n.doubleValue();
        }
    }

    /** Replies and events as JSON; byte arrays as arrays of numbers. */
    static String json(Object value) {
        return GSON.toJson(plain(value));
    }

    private static Object plain(Object value) {
        if (value instanceof byte[]) {
            List<Integer> list = new ArrayList<>();
            for (byte b : (byte[]) value) {
                list.add(b & 0xff);
            }
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        return value;
    }
}
