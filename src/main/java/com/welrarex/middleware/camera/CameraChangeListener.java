package com.welrarex.middleware.camera;

/**
 * 摄像头插拔/打开关闭的通知
 */
public interface CameraChangeListener {

    /**
     * @param on true when the camera starts streaming, false when it is closed or lost
     */
    void onCameraChange(boolean on);
}
