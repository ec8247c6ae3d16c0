/*
 * Opens a built-in camera of the wanted facing through the older android.hardware.Camera API and
 * sets the preview size and NV21 format. Each preview frame the camera delivers is kept as the
 * newest one. The cached brightness is applied at open, and again whenever it is set while the
 * camera is open.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import java.io.IOException;

/**
 * A built-in camera through android.hardware.Camera. It previews into a DummySurfaceTexture (this
 * API takes no Surface) and keeps the newest NV21 preview frame.
 */
@SuppressWarnings("deprecation")
public class LegacyCamera extends ICamera {
    private final int mode;
    private Camera camera;
    private volatile byte[] frame;
    private int brightness;

    /**
     * @param mode {@link CameraFace}: FRONT and ONLY_FRONT pick a front camera, others a back one
     */
    public LegacyCamera(int mode) {
        this.mode = mode;
    }

    /**
     * android.hardware.Camera needs no context.
     */
    @Override
    public void setContext(Context context) {
    }

    @Override
    public void open() {
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            logFormat("no camera");
            return;
        }
        int facing = mode == CameraFace.FRONT || mode == CameraFace.ONLY_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Walking down from the last index leaves the lowest matching index. With facings back,
        // front, front and FRONT wanted, id ends as 1; with no match, id stays 0.
        for (int i = count - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
            }
        }
        try {
            camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(previewWidth, previewHeight);
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            setBrightness(brightness);
            camera.setPreviewTexture(new DummySurfaceTexture());
            // Runs once per preview frame; data is that frame's NV21 buffer.
            camera.setPreviewCallback((data, c) -> {
                frame = data;
                setStreaming(true);
            });
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            logStackTrace(e);
            // Releases a camera opened before the failure so that a later open can take it.
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
    }

    @Override
    public void close() {
        if (camera != null) {
            // The callback is removed first so no frame arrives during stopPreview.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        frame = null;
        closed();
    }

    @Override
    public boolean isValid() {
        return isStreaming();
    }

    /**
     * Maps the level 0..100 onto the camera's exposure compensation range.
     */
    @Override
    public void setBrightness(int level) {
        brightness = level;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            int min = parameters.getMinExposureCompensation();
            int max = parameters.getMaxExposureCompensation();
            // Example with a range of -3..3: level 50 gives -3 + 6 * 50 / 100 = 0, and level 100
            // gives 3.
            parameters.setExposureCompensation(min + (max - min) * level / 100);
            camera.setParameters(parameters);
        }
    }

    @Override
    public int getBrightness() {
        return brightness;
    }

    @Override
    public byte[] getByteBuffer() {
        return frame;
    }
}
