// The service example: does the host's part for MiddlewareService under Robolectric. It binds the
// service (or its Foreground subclass) with a MiddlewareConfig built from its input, sent as
// "CONFIG" in the "MIDDLEWARE" bundle through a Parcel as the system delivers it, then calls
// IMiddlewareService members by name and prints what comes back. See README.md for the command.
package co.taltavan.haiwai.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import co.taltavan.haiwai.standin.UvcCameraDevice;

import com.welrarex.middleware.ActivationListener;
import com.welrarex.middleware.IMiddlewareService;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.RemoteCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.core.MiddlewareService;
import com.welrarex.middlewareInterface.IActivityCallbackStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServiceExample {

    private static final String ARGS = "service.example.args";
    private static final PrintStream OUT =
            new PrintStream(new FileOutputStream(java.io.FileDescriptor.out), true, StandardCharsets.UTF_8);

    /**
     * Arguments: first the config as key=value words (foreground, pid, probation, openCamera,
     * title, icon, and camera=vid:pid:picture to plug in the UVC camera stand-in), then one call a
     * word: a member of IMiddlewareService as name or name(arg,...) (an interface argument is
     * given by the example: it prints what it receives), onUnbind, wait(ms) (idles the main
     * looper), or osai.method (through the osai channel of a started MainActivity).
     */
    public static void main(String[] args) {
        // The test runs in Robolectric's class loader: the words go over as a system property.
        System.setProperty(ARGS, String.join("\n", args));
        DartConsole.runAndExit(ServiceExample.class);
    }

    @Test
    public void run() throws Exception {
        String[] words = System.getProperty(ARGS, "").split("\n");
        Map<String, String> config = new HashMap<>();
        int i = 0;
        for (; i < words.length && words[i].contains("=") && !words[i].contains("("); i++) {
            config.put(words[i].substring(0, words[i].indexOf('=')), words[i].substring(words[i].indexOf('=') + 1));
        }
        Context context = RuntimeEnvironment.getApplication();
        if (config.containsKey("camera")) {
            String[] c = config.get("camera").split(":", 3);
            UvcCameraDevice.attach(context, Integer.parseInt(c[0], 16), Integer.parseInt(c[1], 16), new File(c[2]));
        }
        Middleware.MiddlewareConfig middlewareConfig = new Middleware.ConfigBuilder()
                .setPid(config.getOrDefault("pid", "YOUR_PID"))
                .setOpenCamera(Boolean.parseBoolean(config.get("openCamera")))
                .enableProbation(Boolean.parseBoolean(config.get("probation")))
                .build();
        middlewareConfig.aiNotificationContentTitle = config.get("title");
        middlewareConfig.aiNotificationIcon = Integer.parseInt(config.getOrDefault("icon", "0"));
        Class<? extends MiddlewareService> cls = Boolean.parseBoolean(config.get("foreground"))
                ? MiddlewareService.Foreground.class : MiddlewareService.class;

        Bundle bundle = new Bundle();
        bundle.putParcelable("CONFIG", middlewareConfig);
        Intent intent = delivered(new Intent(context, cls).putExtra("MIDDLEWARE", bundle));
        MiddlewareService service = Robolectric.buildService(cls, intent).create().get();
        // The binder comes from calling onBind directly, with no bindService and no
        // ServiceConnection, unlike Android, where the system calls onBind once per intent and
        // hands the returned binder to the client's onServiceConnected; likewise onUnbind below is
        // called by the example itself, whereas Android calls it only after every client has
        // unbound.
        IBinder binder = service.onBind(intent);
        IMiddlewareService api = (IMiddlewareService) binder.queryLocalInterface(IMiddlewareService.DESCRIPTOR);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        OUT.println("bound " + cls.getSimpleName() + ", notification: "
                + (notification != null ? notification.extras.getCharSequence(Notification.EXTRA_TITLE) : "none"));

        Dart dart = null;
        for (; i < words.length; i++) {
            String word = words[i];
            Dart.idleUntil(() -> false, 100);
            if (word.equals("onUnbind")) {
                service.onUnbind(intent);
                OUT.println("onUnbind -> camera open " + CameraManager.getInstance().isOpen()
                        + ", Middleware " + (Middleware.getInstance() == null ? "released" : "live"));
            } else if (word.startsWith("wait(")) {
                long ms = Long.parseLong(word.substring(5, word.length() - 1));
                Dart.idleUntil(() -> false, ms);
                OUT.println(word + " -> done");
            } else if (word.startsWith("osai.")) {
                dart = dart != null ? dart : Dart.start();
                OUT.println(word + " -> " + dart.call("co.taltavan.haiwai/osai", word.substring(5), Map.of()));
            } else if (!word.isEmpty()) {
                try {
                    OUT.println(word + " -> " + call(api, word));
                } catch (RuntimeException e) {
                    OUT.println(word + " -> failed " + e);
                }
            }
        }
        Dart.idleUntil(() -> false, 100);
    }

    /** The intent as the service receives it: through a Parcel, extras read with the app's loader. */
    private static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        delivered.setExtrasClassLoader(ServiceExample.class.getClassLoader());
        return delivered;
    }

    private static String call(IMiddlewareService api, String word) throws Exception {
        int open = word.indexOf('(');
        String name = open < 0 ? word : word.substring(0, open);
        String[] texts = open < 0 ? new String[0] : word.substring(open + 1, word.length() - 1).split(",", -1);
        for (Method method : IMiddlewareService.class.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != texts.length) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[texts.length];
            for (int k = 0; k < args.length; k++) {
                args[k] = argument(types[k], texts[k]);
            }
            try {
                Object value = method.invoke(api, args);
                return method.getReturnType() == void.class ? "done" : print(value);
            } catch (InvocationTargetException e) {
                return "threw " + e.getCause();
            }
        }
        return "no member " + name + " with " + texts.length + " arguments";
    }

    private static Object argument(Class<?> type, String text) {
        if (type == int.class) {
            return Integer.parseInt(text);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(text);
        } else if (type == String.class) {
            return text;
        } else if (type == ActivationListener.class) {
            return new IActivityCallbackStub(code -> OUT.println("  ActiveCallback.onActive " + code));
        } else if (type == RemoteCallback.class) {
            return Proxy.newProxyInstance(RemoteCallback.class.getClassLoader(), new Class<?>[]{RemoteCallback.class},
                    (proxy, method, a) -> {
                        if (method.getDeclaringClass() == RemoteCallback.class) {
                            OUT.println("  RemoteCallback." + method.getName() + " " + DartConsole.json(a));
                        } else if (method.getDeclaringClass() == Object.class) {
                            return method.getName().equals("equals") ? proxy == a[0]
                                    : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "RemoteCallback";
                        }
                        return null;
                    });
        }
        throw new IllegalArgumentException("the example gives no " + type.getSimpleName());
    }

    private static String print(Object value) {
        if (value instanceof Bitmap) {
            return "Bitmap " + ((Bitmap) value).getWidth() + "x" + ((Bitmap) value).getHeight();
        }
        return value instanceof Object[] ? Arrays.toString((Object[]) value) : DartConsole.json(value);
    }
}
