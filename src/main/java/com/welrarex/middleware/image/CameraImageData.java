/*
 * Captures the current camera preview size and byte buffer from CameraManager and presents them as
 * a single-channel NV21 image. If the camera is closed, the constructor only logs and leaves data
 * null and the sizes 0.
 */
package com.welrarex.middleware.image;

import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.camera.ICamera;
import com.welrarex.middleware.core.LogcatManager;

public final class CameraImageData implements ImageData {

    private byte[] data;
    private int w;
    private int h;

    public CameraImageData() {
        if (!CameraManager.getInstance().isOpen()) {
            LogcatManager.printLogcat("摄像头未开启");
            return;
        }
        ICamera camera = CameraManager.getInstance().getCamera();
        w = camera.getPreviewWidth();
        h = camera.getPreviewHeight();
        data = CameraManager.getInstance().getByteBuffer();
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public int getColorType() {
        //NV21ToBGR
        return ColorConversionCodes.COLOR_YUV2BGR_NV21;
    }

    @Override
    public int getDataType() {
        return DataType_8UC1;

    }

    /*当使用摄像头时，宽度是width，高度是height*1.5*/
    @Override
    public int getWidth() {
        return w;
    }

    @Override
    public int getHeight() {
        // NV21 holds a full-size Y plane plus interleaved VU rows at half height, so the buffer
        // reads as h*1.5 rows: a 640x480 preview gives 720 rows and 460,800 bytes.
        return h * 3 / 2;
    }

    @Override
    public void release() {
        data = null;
    }
}
