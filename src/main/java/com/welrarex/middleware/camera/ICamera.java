/*
 * Base class for each camera backend. Subclasses provide open, close, validity, brightness and
 * NV21 frames. This class keeps the shared state: the bound surface, the preview size (640x480 by
 * default), a streaming flag, and the change, event and log callbacks. Subclasses report frame
 * flow through setStreaming and call closed when a close finishes. closed fires the change
 * listener and the event callback, which CameraManager.reconnect uses to reopen the camera.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.os.RemoteException;
import android.view.Surface;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Camera接口，提供对相机的SDK
 */
public abstract class ICamera {
    /**
     * Has no methods; the base setCallback ignores it.
     */
    public interface CameraCallback {
    }

    public interface CameraEventCallback {
        void onCameraReleased();

        void onCameraClosed();
    }

    protected CameraChangeListener cameraChangeListener;
    protected CameraEventCallback cameraEventCallback;
    protected Surface surface;

    /**
     * 设置预览的SurfaceView的Surface
     *
     * @param surface
     */
    public boolean setPreviewDisplay(Surface surface, boolean setNull) {
        // The base only records whether the surface is null and reports false; subclasses do the
        // actual binding.
        nullSurface = surface == null;
        return false;
    }

    /**
     * 初始化Context，鉴于Camera会存在SDK供第三方使用的情况，有时候需要设置一个灵活的Context
     *
     * @param context
     */
    public abstract void setContext(Context context);

    /**
     * 打开摄像头并尝试连接到摄像头
     */
    public abstract void open();

    /**
     * 关闭摄像头，关闭时可以考虑异步运行
     */
    public abstract void close();

    /**
     * 判断摄像头是否有效，即是可用
     */
    public abstract boolean isValid();

    /**
     * 设置摄像头的亮度值，需要设置在合理范围之内
     *
     * @param level
     */
    public abstract void setBrightness(int level);

    /**
     * 获取当前设置的亮度值，如无法获取，请返回-1
     */
    public abstract int getBrightness();

    /**
     * 获取当前摄像头拍摄到的帧数据，NV21格式
     *
     * @return byteBuffer
     */
    public abstract byte[] getByteBuffer();

    /**
     * @param callback
     */
    public void setCallback(CameraCallback callback) {
    }

    /**
     * Android SDK角度
     *
     * @param rotation 角度
     * @return 是否成功
     */
    public boolean setRotation(int rotation) {
        return false;
    }

    public int getRotation() {
        return 0;
    }

    public int getZoom() {
        return 0;
    }

    public int getMaxZoom() {
        return 0;
    }

    public void setZoom(int zoom) {
    }

    /**
     * True after binding null. It hides the surface from getSurface and stops releaseSurface from
     * releasing it.
     */
    protected boolean nullSurface;

    public void setCameraChangeListener(CameraChangeListener cameraChangeListener) {
        this.cameraChangeListener = cameraChangeListener;
    }

    /**
     * volatile makes a write from one thread visible to reads on other threads.
     */
    private volatile boolean streaming;

    /**
     * Records whether frames arrive; the camera change listener hears each change.
     */
    protected void setStreaming(boolean on) {
        // Only a real change fires the listener: two setStreaming(true) calls in a row produce a
        // single onCameraChange(true).
        if (streaming != on) {
            streaming = on;
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(on);
            }
        }
    }

    protected boolean isStreaming() {
        return streaming;
    }

    /**
     * The end of each close: streaming stops and the event callback hears that the camera closed.
     */
    protected void closed() {
        // onCameraChange(false) fires here only if the camera was streaming; the closed event
        // fires every time.
        setStreaming(false);
        if (cameraEventCallback != null) {
            cameraEventCallback.onCameraClosed();
        }
    }

    protected LogcatCallback logcatCallback;

    public void setLogcatCallback(LogcatCallback logcatCallback) {
        this.logcatCallback = logcatCallback;
    }


    /**
     * Static defaults read once per instance, so changing them affects only cameras created
     * afterwards.
     */
    public static int defaultWidth = 640;
    public static int defaultHeight = 480;
    protected int previewWidth = defaultWidth;
    protected int previewHeight = defaultHeight;

    /**
     * This method is not usually called.
     *
     * @return the surface binded with setPreviewDisplay
     */
    @Nullable
    public final Surface getSurface() {
        // Returns null after a null bind, even though the field may still hold an older surface.
        return nullSurface ? null : surface;
    }

    /**
     * 释放已绑定的surface
     */
    public void releaseSurface() {
        // Releases the surface only while it is bound and still valid.
        if (surface != null && surface.isValid() && !nullSurface) {
            surface.release();
        }
    }

    /**
     * 设置摄像头分辨率
     *
     * @param width  w
     * @param height h
     */
    public void setCameraSize(int width, int height) {
        // Only records the size; the base class does not reconfigure anything.
        previewWidth = width;
        previewHeight = height;
    }

    /**
     * 获取摄像头预览宽度
     *
     * @return 宽度
     */
    public int getPreviewWidth() {
        return previewWidth;
    }

    /**
     * 获取摄像头预览高度
     *
     * @return 高度
     */
    public int getPreviewHeight() {
        return previewHeight;
    }


    /**
     * if setPreviewDisplay(null)
     *
     * @return true
     */
    public boolean isNullSurface() {
        return nullSurface;
    }

    protected void logFormat(String format, Object... args) {
        if (logcatCallback != null) {
            try {
                logcatCallback.log(String.format(format, args));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    protected void logStackTrace(Throwable e) {
        if (logcatCallback != null) {
            // Renders the stack trace into a string and sends it as one log message. Nothing is
            // built when no callback is set.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PrintStream print = new PrintStream(out);
            e.printStackTrace(print);
            logFormat("%s", out.toString());
            print.close();
        }
    }

    public void setCameraEventCallback(CameraEventCallback cameraEventCallback) {
        this.cameraEventCallback = cameraEventCallback;
    }

    public void removePreviewDisplay(Surface surface) {
        // Compares identity: only the surface object that is currently bound gets unbound.
        if (surface == this.surface) {
            setPreviewDisplay(null, false);
        }
    }
}
