// Stand-in for the native recognition engine "osnn5-lib" behind NativeBridge (a Robolectric
// shadow); its licence answers always refuse. See the class comment.
package co.taltavan.haiwai.standin;

import android.util.Log;

import com.welrarex.middleware.callback.InitCallback;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middlewareInterface.ExceptionCode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the native recognition engine "osnn5-lib" behind
 * com.welrarex.middleware.core.NativeBridge. It answers only the natives that Middleware reaches
 * while the device holds no licence, and answers every licence question as a licence server that
 * always refuses: not activated, activation refused, trial refused, no expiry. Any other native
 * stays unshadowed and returns 0/null.
 */
@Implements(className = "com.welrarex.middleware.core.NativeBridge", isInAndroidSdk = false)
public class ShadowNativeBridge {

    private static final String TAG = "NativeBridge";
    /**
     * Activation status as NativeDeviceIsActivated gives it: 1 activated, 0 not.
     */
    private static final int NOT_ACTIVATED = 0;

    private static InitCallback initCallback;
    private static String sn;
    private static int lastError;

    @Resetter
    public static void reset() {
        initCallback = null;
        sn = null;
        lastError = ExceptionCode.Exception_Not;
    }

    @Implementation
    protected static void NativeSetInitCallback(InitCallback callback) {
        initCallback = callback;
    }

    /**
     * Loading needs no licence: the engine reports its load as done and starts.
     */
    @Implementation
    protected static boolean NativeOsaiInit(String pubKey, String priKey, String org, String appId, String deviceSn,
                                            String inputPath, String outputPath, Object context) {
        sn = deviceSn;
        if (initCallback != null) {
            initCallback.onLoadProgressChange(MiddlewareEventCallback.PROGRESS_LOAD, 100);
        }
        return true;
    }

    @Implementation
    protected static boolean NativeOsaiUnInit() {
        initCallback = null;
        return true;
    }

    @Implementation
    protected static void NativeSetSN(String deviceSn) {
        Log.i(TAG, "SN set to " + deviceSn);
        sn = deviceSn;
    }

    @Implementation
    protected static int NativeDeviceIsActivated() {
        return NOT_ACTIVATED;
    }

    @Implementation
    protected static int NativeAndoridGetActivateInfoBeforeInit(String pubKey, String priKey, String mid, String key,
                                                                String appId, boolean online) {
        Log.i(TAG, "activation status asked for " + mid + " (SN " + sn + ", online " + online + ")");
        return NOT_ACTIVATED;
    }

    @Implementation
    protected static boolean NativeRequestTrialPermission() {
        lastError = ExceptionCode.Exception_Expire;
        return false;
    }

    @Implementation
    protected static boolean NativeDeviceActivate(String deviceId, String deviceKey, String productKey, String productToken) {
        lastError = ExceptionCode.Exception_InvalidCode;
        return false;
    }

    @Implementation
    protected static int NativeAppIdActivate(String appId, String key) {
        lastError = ExceptionCode.Exception_InvalidCode;
        return lastError;
    }

    /**
     * No expiry is known for an unlicensed device.
     */
    @Implementation
    protected static String NativeGetExpireTime(String productKey) {
        return "";
    }

    @Implementation
    protected static boolean NativeUnbind() {
        lastError = ExceptionCode.Exception_DeviceInfo;
        return false;
    }

    @Implementation
    protected static int NativeGetLastError() {
        return lastError;
    }
}
