/*
 * Process-wide singleton that wraps the native recognition engine and the camera manager.
 * initialize releases any earlier instance and builds a new one from a MiddlewareConfig. start
 * then reads the stored serial and activation code and starts the engine. It decides between
 * activation, trial and refusal, and reports the result to listeners through onInit. It may also
 * restart the share-data server and open the camera. Two pieces of state are shared by every
 * method. The MiddlewareInfo flags decide ready(), which gates each engine call. The listener list
 * receives every event, while lastRecognition and results keep the latest recognition for later
 * reads. getInstance returns null until initialize runs and again after release.
 */
package com.welrarex.middleware;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Surface;

import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.bean.Result;
import com.welrarex.middleware.callback.ActiveCallback;
import com.welrarex.middleware.callback.InitCallback;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.camera.ICamera;
import com.welrarex.middleware.camera.UsbCamera;
import com.welrarex.middleware.core.NativeBridge;
import com.welrarex.middleware.image.BitmapImageData;
import com.welrarex.middleware.image.CameraImageData;
import com.welrarex.middleware.image.ImageData;
import com.welrarex.middleware.utils.DeviceUtils;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middlewareInterface.ExceptionCode;
import com.welrarex.middlewareInterface.Size;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.IsReadyStateArg;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;
import com.welrarex.middlewareInterface.bean.StoreInfo;
import com.welrarex.middlewareInterface.bean.XYWHArea;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Facade over the recognition engine (NativeBridge) and the camera (CameraManager). Members that
 * need the engine run only while ready(), that is while MiddlewareInfo says activated or on
 * trial; otherwise they refuse: false, null, an empty result, or an IllegalStateException.
 */
public class Middleware {

    /**
     * The same port is used for the automatic restart in start and for startServer.
     */
    private static final int SERVER_PORT = 9090;

    /**
     * Set only by initialize. release clears it only when it still points at the released object.
     */
    private static Middleware instance;

    private final MiddlewareConfig config;
    /**
     * One object for the whole instance; getMiddlewareInfo returns it directly, so callers see
     * later changes. ready() reads its activator and probation flags; here probation is set in
     * start and cleared in unbind.
     */
    private final MiddlewareInfo middlewareInfo = new MiddlewareInfo();
    /**
     * A CopyOnWriteArrayList, so a listener may add or remove listeners while a notification loop
     * runs. Each loop iterates a snapshot taken when it began.
     */
    private final List<MiddlewareEventCallback> callbacks = new CopyOnWriteArrayList<>();
    private String deviceSerial;
    /**
     * The engine's answer to the last recognition, kept for getResults and saveRecognizedPicture.
     */
    private String lastRecognition;
    /**
     * Starts as an empty array, so getResults never returns null. Each recognition replaces it,
     * and an unparsable engine answer leaves it empty.
     */
    private String[] results = new String[0];

    /**
     * Passed to the engine before NativeOsaiInit. It reads the listener list at each call, so
     * listeners added after initialize also get loading progress.
     */
    private final InitCallback initCallback = (type, progress) -> {
        for (MiddlewareEventCallback callback : callbacks) {
            callback.onLoadProgressChange(type, progress);
        }
    };

    private Middleware(MiddlewareConfig config) {
        this.config = config;
    }

    public static Middleware getInstance() {
        return instance;
    }

    /**
     * Also false before the first initialize and after release, when instance is null.
     */
    public static boolean isReady() {
        return instance != null && instance.ready();
    }

    /**
     * Starts the engine and reports the outcome through onInit with an ExceptionCode value. A
     * running instance is released first.
     */
    public static Middleware initialize(MiddlewareConfig config) {
        // Releasing uninitializes the engine, closes the camera and drops the old listeners. Only
        // the new config's callback is registered again, in start.
        if (instance != null) {
            instance.release();
        }
        // Assigned before start runs, so getInstance already returns the new object to listeners
        // notified during start.
        instance = new Middleware(config);
        instance.start();
        return instance;
    }

    private void start() {
        Context context = config.context;
        // Runs before every preference read below, which all depend on it.
        PreferenceConfig.init(context, null);
        // Registered before notifyInit, so the config's listener receives this start's onInit. A
        // null callback is skipped by addMiddlewareEventCallback.
        addMiddlewareEventCallback(config.callback);
        // Empty when setDeviceSn was never called. It goes both into the serial computation and
        // into NativeOsaiInit.
        String sn = PreferenceConfig.decodeString("DEVICE_SN", "");
        deviceSerial = DeviceUtils.getDeviceId(context, sn);
        middlewareInfo.setDeviceSerial(deviceSerial);
        middlewareInfo.setActivationCode(PreferenceConfig.decodeString("ACTIVATION_CODE", null));

        // Server choice and progress callback are handed over before NativeOsaiInit, so the engine
        // has them when it starts.
        NativeBridge.NativeSetServer(config.newPlatform);
        NativeBridge.NativeSetInitCallback(initCallback);
        // Traced examples. With init succeeding, the device not activated and probation disabled,
        // the code is Exception_Expire. With probation enabled and the trial granted, probation
        // becomes true and the code is Exception_Not. When init itself fails, the engine's last
        // error is used.
        int code;
        if (!NativeBridge.NativeOsaiInit(null, null, config.pid, config.pid, sn,
                new File(context.getFilesDir(), "osai").getPath(), new File(context.getCacheDir(), "osai").getPath(), context)) {
            code = lastError();
        } else if (NativeBridge.NativeDeviceIsActivated() == 1) {
            code = ExceptionCode.Exception_Not;
        } else if (!config.probation) {
            code = ExceptionCode.Exception_Expire;
        } else if (NativeBridge.NativeRequestTrialPermission()) {
            middlewareInfo.setProbation(true);
            code = ExceptionCode.Exception_Not;
        } else {
            code = lastError();
        }
        // onInit fires before the expiry lookup, so a listener reading getMiddlewareInfo inside
        // onInit sees the expiry left from before.
        notifyInit(code);
        getDeviceExpireTime();
        // SERVER_AUTO is written by startServer and stopServer. The start result is ignored here,
        // whereas startServer throws on failure.
        if (ready() && PreferenceConfig.decodeBoolean("SERVER_AUTO", false)) {
            NativeBridge.NativeStartShareData(SERVER_PORT);
        }
        if (config.openCamera) {
            // Without a device saved by setCameraDevice, both ids read as -1.
            CameraManager.getInstance().open(context, PreferenceConfig.decodeInt("CAMERA_VID", -1), PreferenceConfig.decodeInt("CAMERA_PID", -1));
        }
    }

    /**
     * A failed native call must never be reported as success. If the engine's last error still
     * equals Exception_Not, the result is Exception_Internal instead.
     */
    private static int lastError() {
        int error = NativeBridge.NativeGetLastError();
        return error != ExceptionCode.Exception_Not ? error : ExceptionCode.Exception_Internal;
    }

    private void notifyInit(int code) {
        for (MiddlewareEventCallback callback : callbacks) {
            callback.onInit(code);
        }
    }

    /**
     * Used by methods that have no natural empty answer. The others return false, null or an empty
     * result when not ready.
     */
    private void checkReady() {
        if (!ready()) {
            throw new IllegalStateException("Middleware is neither activated nor on trial");
        }
    }

    /**
     * 已激活或试用中
     */
    public boolean ready() {
        return middlewareInfo.isActivator() || middlewareInfo.isProbation();
    }

    public boolean isProbation() {
        return middlewareInfo.isProbation();
    }

    public MiddlewareInfo getMiddlewareInfo() {
        return middlewareInfo;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    /**
     * Saves the serial for the next start and passes it to the engine now. deviceSerial and
     * middlewareInfo keep the value computed in start.
     */
    public void setDeviceSn(String sn) {
        PreferenceConfig.encode("DEVICE_SN", sn);
        NativeBridge.NativeSetSN(sn);
    }

    /**
     * Asks the engine for the expiry and keeps it in MiddlewareInfo (0 when there is none).
     */
    public void getDeviceExpireTime() {
        String time = NativeBridge.NativeGetExpireTime(config.pid);
        // Only an all-digit string is parsed. For example "12345" gives 12345. null, "" and "-1"
        // give 0, because isDigitsOnly rejects the minus sign.
        middlewareInfo.setExpireTime(TextUtils.isEmpty(time) || !TextUtils.isDigitsOnly(time) ? 0 : Long.parseLong(time));
    }

    public int getActivateStatusBeforeInit(boolean online) {
        // Sends the stored activation code, or "" when none was saved, along with the serial from
        // start.
        return NativeBridge.NativeAndoridGetActivateInfoBeforeInit(null, null, deviceSerial,
                PreferenceConfig.decodeString("ACTIVATION_CODE", ""), config.pid, online);
    }

    /**
     * Activates with an activation code; the outcome arrives through onInit.
     */
    public void activationDevice(String code) {
        // The code is persisted only when the engine accepts it. A rejected code leaves the
        // earlier stored one in place.
        boolean activated = NativeBridge.NativeDeviceActivate(deviceSerial, code, config.pid, null);
        if (activated) {
            PreferenceConfig.encode("ACTIVATION_CODE", code);
            middlewareInfo.setActivationCode(code);
        }
        activated(activated ? ExceptionCode.Exception_Not : lastError(), null);
    }

    public void activationDevice(String deviceId, String deviceKey, String deviceSecret, String deviceName, ActiveCallback callback) {
        // This variant persists nothing. Its outcome goes both to the given callback and to
        // onInit.
        boolean activated = NativeBridge.NativeDeviceActivate(deviceId, deviceKey, deviceSecret, deviceName);
        activated(activated ? ExceptionCode.Exception_Not : lastError(), callback);
    }

    public void activationByAppId(String key, String secret) {
        // NativeAppIdActivate already returns an ExceptionCode value, so no lastError mapping is
        // needed.
        activated(NativeBridge.NativeAppIdActivate(key, secret), null);
    }

    /**
     * On success the expiry is refreshed first, so listeners see the new value. The per-call
     * callback hears onActive before the registered listeners hear onInit.
     */
    private void activated(int code, ActiveCallback callback) {
        if (code == ExceptionCode.Exception_Not) {
            getDeviceExpireTime();
        }
        if (callback != null) {
            callback.onActive(code);
        }
        notifyInit(code);
    }

    /**
     * 解绑设备，结果通过 onUnbindDevice 回调
     */
    public void unbind() {
        // Local activation state is cleared only when the engine reports success. Listeners are
        // told either way through the success flag.
        boolean success = NativeBridge.NativeUnbind();
        if (success) {
            PreferenceConfig.remove("ACTIVATION_CODE");
            middlewareInfo.setActivationCode(null);
            middlewareInfo.setProbation(false);
            middlewareInfo.setExpireTime(0);
        }
        for (MiddlewareEventCallback callback : callbacks) {
            callback.onUnbindDevice(success, 1);
        }
    }

    /**
     * Stops the engine, closes the camera and drops the instance.
     */
    public void release() {
        // Callbacks are cleared after the engine and camera are shut, so the old listeners get no
        // later events.
        NativeBridge.NativeOsaiUnInit();
        CameraManager.getInstance().close();
        callbacks.clear();
        // Keeps a stale instance's release from nulling the singleton that replaced it.
        if (instance == this) {
            instance = null;
        }
    }

    public void addMiddlewareEventCallback(MiddlewareEventCallback callback) {
        // null and duplicates, judged by equals, are ignored. A listener therefore gets each event
        // once however often it is added.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeMiddlewareEventCallback(MiddlewareEventCallback callback) {
        callbacks.remove(callback);
    }

    // MARK: - 识别

    public String[] recognize() {
        return recognize(RecognizeConfig.DEFAULT);
    }

    /**
     * Recognizes the current camera frame; empty when not ready or without a frame.
     */
    public String[] recognize(RecognizeConfig config) {
        // Returning early leaves results and lastRecognition as they were.
        if (!ready()) {
            return new String[0];
        }
        CameraImageData image = new CameraImageData();
        // With no current frame the previous results also stay, and no onRecognition is sent.
        return image.getData() == null ? new String[0] : recognize(image, config);
    }

    /**
     * Recognizes once the engine finds the pan ready for this weighing state.
     */
    public void recognize(IsReadyStateArg arg) {
        checkReady();
        // When the engine says the state is not ready, nothing is recognized and no listener is
        // called. When it is ready, RecognizeConfig.DEFAULT is used.
        if (NativeBridge.NativeIsReadyState(arg)) {
            recognize();
        }
    }

    public String[] recognizeBitmap(Bitmap bitmap, RecognizeConfig config) {
        if (!ready()) {
            return new String[0];
        }
        BitmapImageData image = new BitmapImageData(bitmap);
        return image.getData() == null ? new String[0] : recognize(image, config);
    }

    private String[] recognize(ImageData image, RecognizeConfig config) {
        // lastRecognition is stored before parsing, so saveRecognizedPicture can draw it even when
        // no SKU was found. The camera's rotation is applied to bitmaps too.
        lastRecognition = NativeBridge.NativeAiRecognition(100, image.getColorType(), image.getData(),
                image.getWidth(), image.getHeight(), CameraManager.getInstance().getRotation(), image.getDataType());
        // Listeners receive the same array object that is stored and returned.
        results = skus(lastRecognition, config.getTop_k());
        for (MiddlewareEventCallback callback : callbacks) {
            callback.onRecognition(results);
        }
        return results;
    }

    /**
     * The candidates of the first box that is no exception class, at most topK of them.
     */
    private static String[] skus(String json, int topK) {
        // Example: boxes [{exception_class: true}, {exception_class: false, rank: [a, b, c]}] with
        // topK 2 give [a, b]; with topK 5 they give [a, b, c]. topK must not be negative, since
        // Arrays.copyOf throws for a negative length.
        Result result = JsonUtil.fromJson(json, Result.class);
        if (result != null && result.ai != null) {
            for (Result.Ai ai : result.ai) {
                if (!ai.exception_class && ai.rank != null) {
                    return Arrays.copyOf(ai.rank, Math.min(topK, ai.rank.length));
                }
            }
        }
        return new String[0];
    }

    public String[] getResults() {
        // Returns the stored array itself, not a copy.
        return ready() ? results : new String[0];
    }

    /**
     * Saves the last recognized picture with its boxes drawn as JPEG at path.
     */
    public boolean saveRecognizedPicture(String path) {
        // Needs a recognition made by this instance since initialize.
        if (!ready() || lastRecognition == null) {
            return false;
        }
        return write(NativeBridge.NativeVisRecImg(false, lastRecognition), new File(path));
    }

    /**
     * A null image from the engine counts as failure. An IOException while writing also returns
     * false.
     */
    private static boolean write(byte[] bytes, File file) {
        if (bytes == null) {
            return false;
        }
        // The path needs a parent directory, since getParentFile is null for a bare file name.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // MARK: - 特征库

    public Set<String> getSkuList() {
        // The LinkedHashSet keeps the engine's order and drops repeats; for example ["a","b","a"]
        // becomes {a, b}. When not ready, or when the JSON does not parse, the set is empty.
        String[] skus = ready() ? JsonUtil.fromJson(NativeBridge.NativeAiGalleryList(), String[].class) : null;
        return skus == null ? Collections.emptySet() : new LinkedHashSet<>(Arrays.asList(skus));
    }

    public void preLearn(List<Product> products) {
        checkReady();
        // The whole list goes to the engine in one call. Its result code is passed to every
        // onPreLearn.
        int res = NativeBridge.NativeAiGalleryPreLearn(products.toArray(new Product[0]), products.size());
        for (MiddlewareEventCallback callback : callbacks) {
            callback.onPreLearn(res);
        }
    }

    public boolean preLearn(String sku, String path) {
        return ready() && NativeBridge.NativePreLearn(sku, path);
    }

    /**
     * Saves bitmap as JPEG at path and learns it for the SKU its folder is named by.
     */
    public boolean learnBitmap(String path, Bitmap bitmap, boolean back) {
        if (!ready() || bitmap == null) {
            return false;
        }
        File file = new File(path);
        // The SKU is the name of the file's folder. For example ".../learn/apple/17.jpg" is
        // learned as "apple", which is the layout update builds.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            return false;
        }
        // back is passed to the engine as 1 or 0.
        return NativeBridge.NativeAiGalleryLearn(file.getParentFile().getName(), back ? 1 : 0, path, false);
    }

    /**
     * Learns the current camera frame for sku.
     */
    public void update(String sku) {
        checkReady();
        // The file name is the current time in milliseconds under learn/<sku>, so learnBitmap
        // reads sku back from the folder. A null snapshot makes learnBitmap return false, which
        // raises the exception below.
        File file = new File(config.context.getCacheDir(), "learn/" + sku + "/" + System.currentTimeMillis() + ".jpg");
        if (!learnBitmap(file.getPath(), CameraManager.getInstance().snapshot(), false)) {
            throw new IllegalStateException("learn " + sku + " failed: " + NativeBridge.NativeGetLastError());
        }
    }

    public void delete(String sku) {
        checkReady();
        if (!NativeBridge.NativeAiGalleryDeleteSku(sku, 100)) {
            throw new IllegalStateException("delete " + sku + " failed: " + NativeBridge.NativeGetLastError());
        }
    }

    public boolean reviseSku(String oldSku, String newSku) {
        return ready() && NativeBridge.NativeRename(oldSku, newSku);
    }

    /**
     * Takes back what was fast-learned for sign.
     */
    public boolean revoke(String sign) {
        // Throws rather than returning false when not ready.
        checkReady();
        return NativeBridge.NativeDeleteGalleryFastInfo(sign);
    }

    /**
     * Confirms the last recognition as the sale's.
     */
    public void complete() {
        checkReady();
        if (!NativeBridge.NativeSetNotarize()) {
            throw new IllegalStateException("complete failed: " + NativeBridge.NativeGetLastError());
        }
    }

    public void clearFeature() {
        checkReady();
        // Iterates the set returned by getSkuList and ignores each deletion's result.
        // onClearFeature fires after the loop in all cases.
        for (String sku : getSkuList()) {
            NativeBridge.NativeDeleteFeatureInfo(sku);
        }
        for (MiddlewareEventCallback callback : callbacks) {
            callback.onClearFeature();
        }
    }

    public List<FeatureInfo> getFastLearnFeature(String sku) {
        FeatureInfo[] features = ready() ? NativeBridge.NativeGetGalleryFastInfo(sku) : null;
        // Both lists are fixed-size; Collections.emptyList is immutable, and Arrays.asList cannot
        // grow or shrink.
        return features == null ? Collections.emptyList() : Arrays.asList(features);
    }

    public List<String> getFastLearnList() {
        String[] skus = ready() ? NativeBridge.NativeGetFastLearnData() : null;
        return skus == null ? Collections.emptyList() : Arrays.asList(skus);
    }

    public void clearFastLearnFeature(String sku) {
        checkReady();
        NativeBridge.NativeClearGalleryFastInfo(sku);
    }

    public void deleteFastLearn(FeatureInfo featureInfo) {
        checkReady();
        NativeBridge.NativeDeleteGalleryFastInfo(featureInfo.getSku());
    }

    /**
     * The candidates for the JPEG at path (only the best one when top); empty unless sku, when
     * given, is among them.
     */
    public String[] matchPicture(String path, String sku, boolean top) {
        if (!ready()) {
            return new String[0];
        }
        String[] ranks;
        try {
            // The whole file is read into memory. top asks for one candidate, otherwise the
            // default config's top_k; a missing or unreadable file returns an empty array.
            ranks = skus(NativeBridge.NativeAiFastRecognition(Files.readAllBytes(new File(path).toPath()), 100, 0, 0, 1),
                    top ? 1 : RecognizeConfig.DEFAULT.getTop_k());
        } catch (IOException e) {
            return new String[0];
        }
        // Example: ranks [a, b] stay [a, b] for sku b or a null sku, and become [] for sku c.
        return sku == null || Arrays.asList(ranks).contains(sku) ? ranks : new String[0];
    }

    /**
     * Each path mapped to its best candidate ("" for none).
     */
    public Map<String, String> matchPicture(List<String> paths, String sku, boolean top) {
        // A HashMap, so iteration does not follow paths' order, and a repeated path keeps one
        // entry. A path with no candidate, or filtered out by sku, maps to "".
        Map<String, String> matches = new HashMap<>();
        for (String path : paths) {
            String[] ranks = matchPicture(path, sku, top);
            matches.put(path, ranks.length > 0 ? ranks[0] : "");
        }
        return matches;
    }

    public boolean packFeature(File file) {
        // Success is judged only by the engine returning non-null.
        return ready() && NativeBridge.NativeExportFeature(file.getPath()) != null;
    }

    /**
     * Loads a packed feature file, after clearing the library unless append.
     */
    public int unpackFeature(File file, boolean append) {
        if (!ready()) {
            // Returns the same code start reports when the device is neither activated nor allowed
            // a trial.
            return ExceptionCode.Exception_Expire;
        }
        if (!append) {
            // Replacing the library also sends onClearFeature to listeners before the pack is
            // loaded.
            clearFeature();
        }
        return NativeBridge.NativeUnpackFeature(file.getPath());
    }

    public boolean syncData(String ip) {
        // Sends {"ip": ip} as JSON text.
        return ready() && NativeBridge.NativeSyncData(new JSONObject(Collections.singletonMap("ip", ip)).toString());
    }

    /**
     * @param auto start the server again at each initialize
     */
    public void startServer(boolean auto) {
        checkReady();
        // The flag is stored before the attempt, so it stays set even when the start throws.
        PreferenceConfig.encode("SERVER_AUTO", auto);
        if (!NativeBridge.NativeStartShareData(SERVER_PORT)) {
            throw new IllegalStateException("server did not start: " + NativeBridge.NativeGetLastError());
        }
    }

    public void stopServer() {
        checkReady();
        // Also stops the automatic restart at the next initialize.
        PreferenceConfig.encode("SERVER_AUTO", false);
        NativeBridge.NativeCloseShareData();
    }

    public boolean isServerStartup() {
        return ready() && NativeBridge.NativeSyncRunning();
    }

    // MARK: - 模型

    public String getModelVersion() {
        return ready() ? NativeBridge.NativeGetModelVersion() : null;
    }

    public boolean hasNewModel() {
        // True only for a positive count from the engine.
        return ready() && NativeBridge.NativeCheckNewModelUpgrade() > 0;
    }

    /**
     * The outcome arrives through onUpgradeModel; false while not ready.
     */
    public void upgradeModel() {
        // Listeners are told even when not ready, then with false.
        boolean success = ready() && NativeBridge.NativeUpgradeModel() == ExceptionCode.Exception_Not;
        for (MiddlewareEventCallback callback : callbacks) {
            callback.onUpgradeModel(success);
        }
    }

    // MARK: - 门店与二维码

    public StoreInfo getStoreInfo() {
        if (!ready()) {
            return null;
        }
        // Read from preferences, not from the engine; a field never saved reads as "".
        return new StoreInfo(PreferenceConfig.decodeString("STORE_NAME", ""),
                PreferenceConfig.decodeString("STORE_ADDRESS", ""), PreferenceConfig.decodeString("STORE_PHONE", ""));
    }

    /**
     * @return an ExceptionCode value; the outcome also arrives through onUpdateStoreInfoResult
     */
    public int setStoreInfo(String name, String address, String phone) {
        if (!ready()) {
            return ExceptionCode.Exception_Expire;
        }
        boolean success = NativeBridge.NativeSetShopInfo(name, address, phone);
        // Preferences change only when the engine accepts the info. Listeners are told before the
        // code is returned.
        if (success) {
            PreferenceConfig.encode("STORE_NAME", name);
            PreferenceConfig.encode("STORE_ADDRESS", address);
            PreferenceConfig.encode("STORE_PHONE", phone);
        }
        for (MiddlewareEventCallback callback : callbacks) {
            callback.onUpdateStoreInfoResult(success);
        }
        return success ? ExceptionCode.Exception_Not : lastError();
    }

    public Bitmap getAgentQRCode() {
        return qrCode("agent");
    }

    public Bitmap getUserQRCode() {
        return qrCode("user");
    }

    private Bitmap qrCode(String text) {
        // Decodes the engine's image bytes. Null bytes give null, and BitmapFactory also returns
        // null for data it cannot decode.
        byte[] png = ready() ? NativeBridge.NativeGetQRCode(text) : null;
        return png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    public boolean setCropArea(CropArea area) {
        return ready() && NativeBridge.NativeSetCameraArea(area);
    }

    public XYWHArea getCropArea() {
        return ready() ? NativeBridge.NativeGetCameraArea() : null;
    }

    // MARK: - 摄像头

    public boolean isCameraOpen() {
        return CameraManager.getInstance().isOpen();
    }

    public Bitmap snapshot() {
        return CameraManager.getInstance().snapshot();
    }

    public boolean setCameraSelectionRule(CameraManager.SelectionRule rule) {
        CameraManager.getInstance().setRule(rule);
        // Always true; CameraManager takes the rule without reporting a result.
        return true;
    }

    /**
     * Reopens the camera on device and keeps its ids for the next start.
     */
    public boolean setCameraDevice(UsbDevice device) {
        // Ids are saved before reopening, so they are used at the next start even when opening
        // fails here.
        PreferenceConfig.encode("CAMERA_VID", device.getVendorId());
        PreferenceConfig.encode("CAMERA_PID", device.getProductId());
        CameraManager manager = CameraManager.getInstance();
        manager.close();
        manager.open(config.context, device.getVendorId(), device.getProductId());
        // Success means CameraManager holds a camera after open.
        return manager.getCamera() != null;
    }

    public int getCameraVid() {
        ICamera camera = CameraManager.getInstance().getCamera();
        // -1 when there is no camera or it is not a UsbCamera.
        return camera instanceof UsbCamera ? ((UsbCamera) camera).getVid() : -1;
    }

    public int getCameraPid() {
        ICamera camera = CameraManager.getInstance().getCamera();
        return camera instanceof UsbCamera ? ((UsbCamera) camera).getPid() : -1;
    }

    public void setCameraBrightness(int brightness) {
        CameraManager.getInstance().setBrightness(brightness);
    }

    public int getCameraBrightness() {
        return CameraManager.getInstance().getBrightness();
    }

    public Size getPreviewSize() {
        ICamera camera = CameraManager.getInstance().getCamera();
        // null when no camera is open.
        return camera == null ? null : new Size(camera.getPreviewWidth(), camera.getPreviewHeight());
    }

    public boolean setPreviewDisplay(Surface surface) {
        return CameraManager.getInstance().setPreviewDisplay(surface);
    }

    public static class ConfigBuilder {

        /**
         * The builder fills one object, and build returns that same object. Calling setters after
         * build therefore changes the config already built.
         */
        private final MiddlewareConfig config = new MiddlewareConfig();

        public ConfigBuilder setContext(Context context) {
            config.context = context;
            return this;
        }

        public ConfigBuilder setPid(String pid) {
            config.pid = pid;
            return this;
        }

        public ConfigBuilder setOpenCamera(boolean openCamera) {
            config.openCamera = openCamera;
            return this;
        }

        /**
         * Asks for a trial when the device is not activated.
         */
        public ConfigBuilder enableProbation(boolean probation) {
            config.probation = probation;
            return this;
        }

        /**
         * Uses the engine's new server platform.
         */
        public ConfigBuilder newPlatform() {
            config.newPlatform = true;
            return this;
        }

        public ConfigBuilder setCallback(MiddlewareEventCallback callback) {
            config.callback = callback;
            return this;
        }

        public MiddlewareConfig build() {
            return config;
        }
    }

    /**
     * Context and callback stay in the process; the rest travels in a Parcel.
     */
    public static class MiddlewareConfig implements Parcelable {

        /**
         * context and callback are not written to the Parcel; a config read from a Parcel has them
         * null.
         */
        public Context context;
        public MiddlewareEventCallback callback;
        String pid;
        boolean openCamera;
        boolean probation;
        boolean newPlatform;
        public boolean aiForegroundService;
        public String aiNotificationContentTitle;
        public int aiNotificationIcon;

        MiddlewareConfig() {
        }

        /**
         * Fields must be read in the order writeToParcel writes them. Booleans travel as one byte
         * each, where any nonzero byte is true.
         */
        protected MiddlewareConfig(Parcel in) {
            pid = in.readString();
            openCamera = in.readByte() != 0;
            probation = in.readByte() != 0;
            newPlatform = in.readByte() != 0;
            aiForegroundService = in.readByte() != 0;
            aiNotificationContentTitle = in.readString();
            aiNotificationIcon = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(pid);
            dest.writeByte((byte) (openCamera ? 1 : 0));
            dest.writeByte((byte) (probation ? 1 : 0));
            dest.writeByte((byte) (newPlatform ? 1 : 0));
            dest.writeByte((byte) (aiForegroundService ? 1 : 0));
            dest.writeString(aiNotificationContentTitle);
            dest.writeInt(aiNotificationIcon);
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so there are no special contents to flag.
            return 0;
        }

        public static final Creator<MiddlewareConfig> CREATOR = new Creator<MiddlewareConfig>() {
            @Override
            public MiddlewareConfig createFromParcel(Parcel in) {
                return new MiddlewareConfig(in);
            }

            @Override
            public MiddlewareConfig[] newArray(int size) {
                return new MiddlewareConfig[size];
            }
        };
    }
}
