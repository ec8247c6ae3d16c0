/*
 * Runs the recognition middleware as a bound Android service. On the first bind it reads a
 * Middleware.MiddlewareConfig from the intent, initializes the Middleware singleton with this
 * service's event callback, registers for camera changes and may start a foreground notification.
 * The returned binder implements the IMiddlewareService stub by handing each call to
 * Middleware.getInstance() or CameraManager.getInstance(). Events flow the other way: Middleware
 * events, camera changes and activation results go to the single RemoteCallback or
 * ActivationListener a client has supplied, and are dropped while none is set. Unbinding closes
 * the camera and releases the Middleware.
 */
package com.welrarex.middleware.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Surface;

import com.welrarex.middleware.ActivationListener;
import com.welrarex.middleware.IMiddlewareService.MiddlewareStub;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.RemoteCallback;
import com.welrarex.middleware.callback.ActiveCallback;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.camera.CameraChangeListener;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middlewareInterface.Size;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.IsReadyStateArg;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;
import com.welrarex.middlewareInterface.bean.StoreInfo;
import com.welrarex.middlewareInterface.bean.XYWHArea;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Implements CameraChangeListener so that CameraManager can report the camera turning on or off
 * through onCameraChange once onBind has registered this service. The service keeps two pieces of
 * shared state, clientCallback and activationCallback, which binder calls write and the callbacks
 * read.
 */
public class MiddlewareService extends Service implements CameraChangeListener {

    /**
     * Adapter from Middleware's internal MiddlewareEventCallback to the remote client. Each method
     * passes its arguments unchanged to clientCallback when one is registered and otherwise does
     * nothing. A RemoteException, for example from a client process that has died, is printed and
     * swallowed, so it never reaches Middleware.
     */
    private final MiddlewareEventCallback eventCallback = new MiddlewareEventCallback() {
        @Override
        public void onInit(int code) {
            // clientCallback is read at the moment each event fires, so events raised before any
            // registerCallback call are lost rather than queued.
            if (null != clientCallback) {
                try {
                    clientCallback.onInit(code);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onClearFeature() {
            if (null != clientCallback) {
                try {
                    clientCallback.onClearFeature();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onLoadProgressChange(int progress, int total) {
            if (null != clientCallback) {
                try {
                    clientCallback.onLoadProgressChange(progress, total);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onUnbindDevice(boolean result, int code) {
            if (null != clientCallback) {
                try {
                    clientCallback.onUnbindDevice(result, code);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPreLearn(int code) {
            if (null != clientCallback) {
                try {
                    clientCallback.onPreLearn(code);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onUpdateStoreInfoResult(boolean result) {
            if (null != clientCallback) {
                try {
                    clientCallback.onUpdateStoreInfoResult(result);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        // The results array is handed on as it is; this service does not inspect or copy its
        // contents.
        @Override
        public void onRecognition(String[] results) {
            if (null != clientCallback) {
                try {
                    clientCallback.onRecognition(results);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onUpgradeModel(boolean success) {
            if (null != clientCallback) {
                try {
                    clientCallback.onUpgradeModel(success);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * The binder that clients receive. Each method forwards to the Middleware or CameraManager
     * singleton. Because clients can obtain it only through onBind, Middleware has been
     * initialized by the time the first call arrives.
     */
    private final IBinder binder = new MiddlewareStub() {

        @Override
        public void unbind() {
            Middleware.getInstance().unbind();
        }

        @Override
        public boolean ready() {
            return Middleware.getInstance().ready();
        }

        @Override
        public void getDeviceExpireTime() {
            Middleware.getInstance().getDeviceExpireTime();
        }

        @Override
        public StoreInfo getStoreInfo() {
            return Middleware.getInstance().getStoreInfo();
        }

        @Override
        public void startServer(boolean auto) {
            Middleware.getInstance().startServer(auto);
        }

        @Override
        public void stopServer() {
            Middleware.getInstance().stopServer();
        }

        @Override
        public boolean isServerStartup() {
            return Middleware.getInstance().isServerStartup();
        }

        @Override
        public List<FeatureInfo> getFastLearnFeature(String sku) {
            return Middleware.getInstance().getFastLearnFeature(sku);
        }

        @Override
        public void clearFastLearnFeature(String sku) {
            Middleware.getInstance().clearFastLearnFeature(sku);
        }

        @Override
        public List<String> getFastLearnList() {
            return Middleware.getInstance().getFastLearnList();
        }

        @Override
        public String[] getSkuList() {
            // Middleware returns a collection, while the stub must return String[]. Passing a
            // zero-length array to toArray lets the call allocate an array of the right size, for
            // example three elements for three SKUs.
            return Middleware.getInstance().getSkuList().toArray(new String[]{});
        }

        @Override
        public void deleteFastLearn(FeatureInfo featureInfo) {
            Middleware.getInstance().deleteFastLearn(featureInfo);
        }

        @Override
        public int setStoreInfo(String shopName, String address, String phone) {
            return Middleware.getInstance().setStoreInfo(shopName, address, phone);
        }

        @Override
        public String[] matchPicture(String path, String sku, boolean top) {
            return Middleware.getInstance().matchPicture(path, sku, top);
        }

        @Override
        public Map<String, String> matchPictures(List<String> paths, String sku, boolean top) {
            // Uses the List overload of Middleware.matchPicture and returns its Map directly,
            // while matchPicture above uses the single-path overload.
            return Middleware.getInstance().matchPicture(paths, sku, top);
        }

        @Override
        public int getActivateStatusBeforeInit(boolean online) {
            return Middleware.getInstance().getActivateStatusBeforeInit(false);
        }

        @Override
        public boolean syncData(String sns) {
            return Middleware.getInstance().syncData(sns);
        }

        @Override
        public boolean isProbation() {
            return Middleware.getInstance().isProbation();
        }

        @Override
        public void release() {
            // Releases the Middleware and then the camera, then ends the whole process with
            // System.exit(0). Nothing after this call runs, and every bound client loses the
            // binder together with the process.
            Middleware.getInstance().release();
            CameraManager.getInstance().release();
            System.exit(0);
        }

        @Override
        public boolean learnBitmap(String path, Bitmap bitmap, boolean back) {
            return Middleware.getInstance().learnBitmap(path, bitmap, back);
        }

        @Override
        public void preLearnProducts(List<Product> productList) {
            Middleware.getInstance().preLearn(productList);
        }

        @Override
        public boolean preLearn(String sku, String path) {
            return Middleware.getInstance().preLearn(sku, path);
        }

        @Override
        public void delete(String sku) {
            Middleware.getInstance().delete(sku);
        }

        @Override
        public boolean reviseSku(String oldSku, String newSku) {
            return Middleware.getInstance().reviseSku(oldSku, newSku);
        }

        @Override
        public void activateByAppId(String key, String secret) {
            Middleware.getInstance().activationByAppId(key, secret);
        }

        @Override
        public boolean setCropArea(XYWHArea area) {
            // The stub exchanges XYWHArea, but Middleware.setCropArea takes a CropArea, so the
            // area is wrapped through the CropArea(XYWHArea) constructor. getCropArea returns
            // Middleware's XYWHArea unchanged.
            return Middleware.getInstance().setCropArea(new CropArea(area));
        }

        @Override
        public XYWHArea getCropArea() {
            return Middleware.getInstance().getCropArea();
        }

        @Override
        public MiddlewareInfo getMiddlewareInfo() {
            return Middleware.getInstance().getMiddlewareInfo();
        }

        @Override
        public void activateDevice(String deviceId, String deviceKey, String deviceSecret, String deviceName, ActivationListener activationListener) {
            // The listener is stored and the shared activeCallback is passed to Middleware only
            // when the client supplied a listener; with a null listener, Middleware receives a
            // null callback and no result comes back. A second activation made before the first
            // reports replaces the stored listener, so only the latest listener gets the next
            // onActive.
            ActiveCallback callback = null;
            if (null != activationListener) {
                activationCallback = activationListener;
                callback = activeCallback;
            }
            Middleware.getInstance().activationDevice(deviceId, deviceKey, deviceSecret, deviceName, callback);
        }

        @Override
        public boolean revoke(String sign) {
            return Middleware.getInstance().revoke(sign);
        }

        @Override
        public void recognizeWithReadyStateArg(IsReadyStateArg isReadyStateArg) {
            Middleware.getInstance().recognize(isReadyStateArg);
        }

        @Override
        public void complete() {
            Middleware.getInstance().complete();
        }

        @Override
        public String getDeviceSerial() {
            return Middleware.getInstance().getDeviceSerial();
        }

        @Override
        public String getModelVersion() {
            return Middleware.getInstance().getModelVersion();
        }

        @Override
        public void setCameraBrightness(int brightness) {
            Middleware.getInstance().setCameraBrightness(brightness);
        }

        @Override
        public int getCameraBrightness() {
            return Middleware.getInstance().getCameraBrightness();
        }

        @Override
        public byte[] getByteBuffer() {
            return CameraManager.getInstance().getByteBuffer();
        }

        @Override
        public Size getPreviewSize() {
            return Middleware.getInstance().getPreviewSize();
        }

        @Override
        public boolean setPreviewDisplay(Surface surface) {
            // The current preview surface is released through CameraManager before the new surface
            // goes to Middleware, so the earlier surface is detached first.
            releasePreviewDisplay();
            return Middleware.getInstance().setPreviewDisplay(surface);
        }

        @Override
        public void releasePreviewDisplay() {
            CameraManager.getInstance().releasePreviewDisplay();
        }

        @Override
        public boolean isCameraOpen() {
            return Middleware.getInstance().isCameraOpen();
        }

        @Override
        public void clearFeature() {
            Middleware.getInstance().clearFeature();
        }

        @Override
        public boolean setCameraSelectionRule(int value) {
            // The client's int is converted to a CameraManager.SelectionRule by
            // SelectionRule.from, which alone decides how any given value maps.
            return Middleware.getInstance().setCameraSelectionRule(CameraManager.SelectionRule.from(value));
        }

        @Override
        public boolean setCameraDevice(UsbDevice usbDevice) {
            return Middleware.getInstance().setCameraDevice(usbDevice);
        }

        @Override
        public int getCameraPid() {
            return Middleware.getInstance().getCameraPid();
        }

        @Override
        public int getCameraVid() {
            return Middleware.getInstance().getCameraVid();
        }

        @Override
        public boolean packFeature(String skuFilename) {
            // The client sends a path string, which is wrapped in a File for Middleware.
            // unpackFeature below does the same and passes append through unchanged.
            return Middleware.getInstance().packFeature(new File(skuFilename));
        }

        @Override
        public int unpackFeature(String skuName, boolean append) {
            return Middleware.getInstance().unpackFeature(new File(skuName), append);
        }

        @Override
        public Bitmap getAgentQRCode() {
            return Middleware.getInstance().getAgentQRCode();
        }

        @Override
        public Bitmap getUserQRCode() {
            return Middleware.getInstance().getUserQRCode();
        }

        @Override
        public void registerCallback(RemoteCallback callback) {
            // Only one RemoteCallback is kept. Each registration replaces the previous one, and
            // registering null stops the forwarding of all events and camera changes.
            clientCallback = callback;
        }

        @Override
        public String[] recognizeBitmap(Bitmap bitmap, RecognizeConfig config) {
            return Middleware.getInstance().recognizeBitmap(bitmap, config);
        }

        @Override
        public String[] getResults() {
            return Middleware.getInstance().getResults();
        }

        @Override
        public String[] recognizeWithConfig(RecognizeConfig config) {
            return Middleware.getInstance().recognize(config);
        }

        @Override
        public String[] recognize() {
            return Middleware.getInstance().recognize();
        }

        @Override
        public boolean saveRecognizedPicture(String path) {
            return Middleware.getInstance().saveRecognizedPicture(path);
        }

        @Override
        public void update(String packPath) {
            Middleware.getInstance().update(packPath);
        }
    };

    /**
     * A single ActiveCallback instance shared by every activateDevice call. It delivers each
     * result to whichever listener is stored when the result arrives, and catches the
     * RemoteException a dead client raises.
     */
    private ActiveCallback activeCallback = new ActiveCallback() {
        @Override
        public void onActive(int code) {
            ActivationListener listener = activationCallback;
            if (listener != null) {
                // Cleared first, so an activation requested while this result is delivered keeps
                // its listener.
                activationCallback = null;
                try {
                    listener.onActive(code);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Null until a client calls registerCallback; eventCallback and onCameraChange read it for
     * every event.
     */
    private RemoteCallback clientCallback;
    /**
     * Listener for the activation in progress. activateDevice sets it, and activeCallback clears
     * it before delivering, so each stored listener receives at most one result.
     */
    private ActivationListener activationCallback;

    /**
     * AI服务配置信息
     */
    public Middleware.MiddlewareConfig middlewareConfig;

    @Override
    public IBinder onBind(Intent intent) {
        // Initialization runs only while no Middleware singleton exists, so a later bind reuses
        // the existing instance and gets the same binder. The first binding intent must carry a
        // Bundle extra "MIDDLEWARE" that holds a Parcelable "CONFIG". That config is filled in
        // with the application context and eventCallback before Middleware.initialize, and
        // getDeviceExpireTime is called on the new instance right away.
        if (Middleware.getInstance() == null) {
            middlewareConfig = intent.getBundleExtra("MIDDLEWARE").getParcelable("CONFIG");
            middlewareConfig.context = getApplicationContext();
            middlewareConfig.callback = eventCallback;
            Middleware.initialize(middlewareConfig).getDeviceExpireTime();
            // Registration comes after initialize. startForegroundNotification must run after
            // middlewareConfig is assigned, because isForegroundService reads that field.
            CameraManager.getInstance().setCameraChangeListener(this);
            startForegroundNotification();
        }
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Runs once all clients have unbound. The camera is closed and Middleware released, but
        // unlike the binder's release method, this leaves the process running.
        CameraManager.getInstance().close();
        Middleware.getInstance().release();
        return super.onUnbind(intent);
    }

    @Override
    public void onCameraChange(boolean on) {
        if (null != clientCallback) {
            try {
                clientCallback.onCameraChange(on);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service does no work for start requests; only binding initializes it. With
        // START_NOT_STICKY, the system does not recreate the service after killing it merely to
        // redeliver a start.
        return START_NOT_STICKY;
    }

    /**
     * 是否是前端服务
     *
     * @return true 表示此AI是一个前端服务
     */
    protected boolean isForegroundService() {
        // middlewareConfig stays null until the first onBind assigns it, and this is called only
        // after that assignment. The Foreground subclass ignores the config entirely.
        return middlewareConfig.aiForegroundService;
    }

    private void startForegroundNotification() {
        if (!isForegroundService()) {
            return;
        }
        // The title falls back to "AI识别" when the config provides none.
        String title = middlewareConfig.aiNotificationContentTitle != null ?
                middlewareConfig.aiNotificationContentTitle : "AI识别";
        Icon icon = null;
        // The icon is built only on API 26 and above, the same versions on which it is later set
        // with the channel. A config value above zero is treated as a drawable resource id;
        // otherwise android.R.drawable.ic_menu_info_details is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            icon = middlewareConfig.aiNotificationIcon > 0 ?
                    Icon.createWithResource(getApplicationContext(), middlewareConfig.aiNotificationIcon) :
                    Icon.createWithResource(getApplicationContext(), android.R.drawable.ic_menu_info_details);
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "771235";

        Notification.Builder builder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a notification must belong to a channel, so the channel is created with
            // IMPORTANCE_MIN before the builder is tied to it. Creating a channel whose id already
            // exists does not add a second channel.
            manager.createNotificationChannel(new NotificationChannel(channelId, "AI服务", NotificationManager.IMPORTANCE_MIN));
        }
        builder
                .setContentTitle(title)
                .setContentText("")
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(false)
                .setVibrate(new long[]{0})
                .setSound(null)
                .setLights(0, 0, 0)
                .setDefaults(8);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId);
            builder.setSmallIcon(icon);
        }
        // The three-argument startForeground, which takes a service type, exists from API 29. The
        // camera type is declared from API 30, while on API 29 the type stays 0, and older
        // versions use the two-argument form. The notification id is 2 because startForeground
        // does not accept 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int type = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                type = ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            }
            startForeground(2, builder.build(), type);
        } else {
            startForeground(2, builder.build());
        }
    }

    /**
     * A variant of the service that is foreground whatever aiForegroundService says, so its first
     * onBind always posts the notification.
     */
    public static class Foreground extends MiddlewareService {
        @Override
        protected boolean isForegroundService() {
            return true;
        }
    }

}
