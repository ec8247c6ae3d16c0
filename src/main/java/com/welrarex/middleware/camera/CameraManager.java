/*
 * Process-wide singleton that builds, configures and drives one ICamera at a time. open picks the
 * implementation. It builds a ServiceCamera if enableCameraService was called first; otherwise it
 * builds a UvcCamera, Camera2Camera, LegacyCamera or UsbCamera, chosen from the rule and the API
 * version. It then pushes the stored listener, context, brightness and log callback into the
 * camera and opens it. Settings live in fields so they carry over to cameras created later, and
 * close drops the camera so the next open builds a fresh one. reconnect closes the camera and
 * reopens it with the same ids, at most once per 10 seconds.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.core.LogcatManager;

public class CameraManager {

    /**
     * release sets this back to null, so the next getInstance returns a new manager with default
     * settings.
     */
    private static CameraManager instance;


    private ICamera camera;
    private Context context;
    /**
     * 0 by default. Under the ANDROID rule, 1 selects Camera2Camera and any other value selects
     * LegacyCamera.
     */
    private int apiVersion;
    /**
     * A null rule is handled as AUTO.
     */
    private SelectionRule rule;
    /**
     * Kept so that every camera created later starts with this brightness.
     */
    private int brightness;
    private CameraChangeListener cameraChangeListener;


    private Nv21ToBitmapConverter nv21ToBitmap = null;
    /**
     * Mode from the last open call. The short open overloads and reconnect reuse it.
     */
    private int mode = 0;

    private SurfaceTexture surfaceTexture;


    // 摄像头是否运行在一个独立的服务中
    private boolean serviceEnabled = false;
    private boolean serviceForeground = false;
    private String serviceTag;
    private int serviceId;

    /**
     * Zero at start, so the first reconnect is never throttled.
     */
    private long lastReconnectTime = 0;


    public enum SelectionRule {
        AUTO(0),
        ANDROID(1),
        USB(2);

        public final int value;

        SelectionRule(int i) {
            this.value = i;
        }

        /**
         * Any value other than 1 or 2 maps to AUTO; for example, from(5) gives AUTO, so the result
         * is never null.
         */
        public static SelectionRule from(int value) {
            switch (value) {
                case 1:
                    return ANDROID;
                case 2:
                    return USB;
                default:
                    return AUTO;
            }
        }

        @NonNull
        @Override
        public String toString() {
            // Prints the numeric value, for example "2" for USB, rather than the constant name.
            return value + "";
        }
    }


    private CameraManager() {
    }

    public static CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    /**
     * 选择一个基准的规则，系统会优先使用该规则
     *
     * @param rule
     */
    public void setRule(SelectionRule rule) {
        this.rule = rule;
    }

    public SelectionRule getRule() {
        return rule;
    }

    public void open(Context context, int vid, int pid) {
        // Reuses the mode from the previous open, or 0 if there was none.
        open(context, null, vid, pid, mode);
    }

    public void open(Context context, int vid, int pid, int mode) {
        open(context, null, vid, pid, mode);
    }


    public void setCameraChangeListener(CameraChangeListener cameraChangeListener) {
        this.cameraChangeListener = cameraChangeListener;
        // Hands the listener to the current camera as well. A camera created later gets it in
        // open.
        if (camera != null) {
            camera.setCameraChangeListener(cameraChangeListener);
        }
    }

    public void removeCameraChangeListener(CameraChangeListener cameraChangeListener) {
        // The field is cleared only if this exact listener is registered, so removing an outdated
        // listener leaves the current one attached.
        if (this.cameraChangeListener == cameraChangeListener) {
            this.cameraChangeListener = null;
            if (camera != null) {
                camera.setCameraChangeListener(null);
            }
        }

    }

    public CameraChangeListener getCameraChangeListener() {
        return cameraChangeListener;
    }


    /**
     * @param context          context
     * @param surface          预览 surface
     * @param vid              目标厂商ID
     * @param pid              目标产品ID
     * @param mode             摄像头类型{@link CameraFace#BACK}
     */
    public void open(Context context, Surface surface, int vid, int pid, int mode) {
        // Only the first context is kept; contexts passed to later calls are ignored.
        if (this.context == null) {
            this.context = context;
        }
        // mode is recorded even when a camera already exists, but it only takes effect for the
        // next camera that is created.
        this.mode = mode;
        // With a camera already present, open does nothing more.
        if (camera == null) {
            // 创建一个独立服务
            if (serviceEnabled) {
                // With no rule set, the service takes AUTO, as the local cameras below do.
                ServiceCamera service = new ServiceCamera(vid, pid, rule == null ? SelectionRule.AUTO.value : rule.value,
                        brightness, apiVersion, mode, null);
                camera = service;
                service.enableService(serviceForeground, serviceId, serviceTag);
            } else {
                // 作用在传统流程
                if (rule == SelectionRule.AUTO || rule == null) {
                    if (!UvcCamera.isAvailable(context)) {
                        // With no UVC camera available, open returns and leaves camera null.
                        // isOpen then reports false, and no settings are applied.
                        return;
                    }
                    camera = new UvcCamera(pid, vid, apiVersion, mode, null);
                } else {
                    if (rule.value == SelectionRule.ANDROID.value) {

                        // apiVersion 1 selects Camera2Camera; 2 and any other value select
                        // LegacyCamera.
                        if (apiVersion == 1) {
                            camera = new Camera2Camera(mode);
                        } else if (apiVersion == 2) {
                            camera = new LegacyCamera(mode);
                        } else {
                            camera = new LegacyCamera(mode);
                        }

                    } else {
                        camera = new UsbCamera(pid, vid, null);
                    }
                }
            }
            // Binds the surface, which may be null, and pushes every stored setting into the new
            // camera before open.
            setPreviewDisplay(surface);
            camera.setCameraChangeListener(this.cameraChangeListener);
            camera.setContext(this.context);
            camera.setBrightness(brightness);
            camera.setLogcatCallback(logcatCallback);
            camera.open();
        }
    }

    /**
     * 关闭摄像头
     */
    public void close() {
        if (camera != null) {
            camera.close();
            // Clearing the field lets the next open build a new camera.
            camera = null;
        }
    }

    /**
     * 释放
     */
    public void release() {
        close();
        // Drops the singleton too, so the service and rule settings are lost along with the
        // camera.
        instance = null;
    }

    /**
     * @param version 1 Camera2 2 Camera
     */
    public void setApi(int version) {
        this.apiVersion = version;
    }

    public ICamera getCamera() {
        return camera;
    }

    /**
     * 绑定预览
     *
     * @param surface surface
     */
    public boolean setPreviewDisplay(Surface surface) {

        if (camera != null) {
            return camera.setPreviewDisplay(surface, false);
        }
        return false;
    }

    /**
     * 取消绑定
     *
     * @param surface
     */
    public void removePreviewDisplay(Surface surface) {
        if (camera != null) {
            camera.removePreviewDisplay(surface);
        }
    }

    /**
     * 释放预览
     */
    public void releasePreviewDisplay() {
        if (camera != null) {
            // Releases the bound surface and then marks the camera as bound to nothing.
            camera.releaseSurface();
            camera.setPreviewDisplay(null, false);
        }
    }

    public boolean isOpen() {
        // Requires both a camera object and a valid camera.
        return camera != null && camera.isValid();
    }

    public SurfaceTexture getCameraSurfaceTexture() {
        if (surfaceTexture == null) {
            // One DummySurfaceTexture is created on demand and reused on every later call.
            surfaceTexture = new DummySurfaceTexture();
        }
        return surfaceTexture;
    }

    public Bitmap snapshot() {
        if (camera == null) {
            return null;
        }
        // Converts the current frame at the preview size into a new bitmap. It returns null when
        // there is no camera.
        return getNv21ToBitmap().convert(camera.getByteBuffer(), camera.getPreviewWidth(), camera.getPreviewHeight(), null);
    }

    public boolean snapshot(Bitmap bitmap) {
        if (camera == null) {
            return false;
        }
        // The target bitmap must be live and ARGB_8888; otherwise the method returns false without
        // converting.
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            return false;
        }
        return getNv21ToBitmap().convert(camera.getByteBuffer(), camera.getPreviewWidth(), camera.getPreviewHeight(), bitmap) != null;
    }

    public Nv21ToBitmapConverter getNv21ToBitmap() {
        if (nv21ToBitmap == null) {
            // Uses the context stored by open. Before the first open, that context is null.
            nv21ToBitmap = new Nv21ToBitmapConverter(context);
        }
        return nv21ToBitmap;
    }

    /**
     * 获取数据帧
     */
    public byte[] getByteBuffer() {
        // Unlike snapshot, this method also requires the camera to report itself valid.
        if (isOpen()) {
            return camera.getByteBuffer();
        }
        return null;
    }

    /**
     * 设置亮度
     */
    public void setBrightness(int brightness) {
        // Stored even without a camera, so a later open applies it.
        this.brightness = brightness;
        if (camera != null) {
            camera.setBrightness(brightness);
        }
    }

    /**
     * 获取当前的亮度信息
     */
    public int getBrightness() {
        // Reads the value from the camera, not the stored field, and returns 0 when there is no
        // camera.
        return camera == null ? 0 : camera.getBrightness();
    }


    public boolean setRotation(int rotation) {
        return camera != null && camera.setRotation(rotation);
    }

    public int getRotation() {
        return camera == null ? 0 : camera.getRotation();
    }

    /**
     * 将摄像头打开在一个独立的服务中
     *
     * @param foreground 是否是前台服务
     * @param id         前台服务的ID
     * @param tag        日志TAG
     */
    public void enableCameraService(boolean foreground, int id, String tag) {
        // Affects only cameras created by a later open; a camera that is already open stays where
        // it is.
        this.serviceEnabled = true;
        this.serviceForeground = foreground;
        this.serviceTag = tag;
        this.serviceId = id;
    }

    /**
     * reconnect the camera
     *
     * @return false if called again within 10 seconds, otherwise true
     */
    public boolean reconnect() {
        // Example: after a call at t=0, a call at t=5000 ms returns false and leaves the timestamp
        // unchanged, while a call at t=12000 ms proceeds.
        if (System.currentTimeMillis() - lastReconnectTime < 10000) {
            return false;
        }
        lastReconnectTime = System.currentTimeMillis();
        if (camera != null) {
            synchronized (this) {
                // The surface is captured before it is unbound, so the reopened camera can bind it
                // again.
                final Surface surface = camera.getSurface();
                if (surface != null) {
                    setPreviewDisplay(null);
                }
                final int pid;
                final int vid;
                // Only USB and UVC cameras carry ids; every other camera reopens with -1 for both.
                if (camera instanceof UsbCamera) {
                    pid = ((UsbCamera) camera).getPid();
                    vid = ((UsbCamera) camera).getVid();
                } else if (camera instanceof UvcCamera) {
                    pid = ((UvcCamera) camera).getPid();
                    vid = ((UvcCamera) camera).getVid();
                } else {
                    pid = -1;
                    vid = -1;
                }
                // The reopen runs in the close callback, which ICamera.closed fires once close
                // finishes. camera is cleared first; otherwise open would return early.
                camera.setCameraEventCallback(new ICamera.CameraEventCallback() {
                    @Override
                    public void onCameraReleased() {

                    }

                    @Override
                    public void onCameraClosed() {
                        camera = null;
                        open(context, surface, vid, pid, mode);
                    }
                });
                camera.close();
            }
        } else {
            // With no camera, it reopens using the ids saved under CAMERA_PID and CAMERA_VID, or
            // -1 when they are missing.
            int cameraPid = PreferenceConfig.decodeInt("CAMERA_PID", -1);
            int cameraVid = PreferenceConfig.decodeInt("CAMERA_VID", -1);
            open(context, cameraVid, cameraPid, mode);
        }
        return true;
    }


    /**
     * Sends camera log lines to LogcatManager. Because it is an AIDL stub, the same object can
     * also be passed across a binder.
     */
    private final LogcatCallback logcatCallback = new LogcatCallback.Stub() {
        @Override
        public void log(String message) {
            LogcatManager.printLogcat(message);
        }
    };

}
