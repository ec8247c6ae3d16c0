/*
 * Opens a built-in camera chosen by facing, on a HandlerThread of its own, and streams a repeating
 * preview request into an ImageReader. If a display surface was bound before the device opened,
 * the request streams into it as well. Each image is converted to NV21 and kept as the newest
 * frame, which getByteBuffer hands out. setContext must come before open, since open gets the
 * camera service from the context. The brightness is cached and applied once the capture session
 * is configured; that first setBrightness call starts the repeating request, so frames flow only
 * from then on. close releases the session, device, reader and thread in that order.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A built-in camera through camera2: a repeating preview request into an ImageReader (and the
 * bound surface, if any), each image kept as NV21. Callbacks run on a thread of its own.
 */
public class Camera2Camera extends ICamera {
    /**
     * CameraFace value given at construction; it fixes which lens open looks for.
     */
    private final int mode;
    private Context context;
    private HandlerThread thread;
    private Handler handler;
    private ImageReader reader;
    private CameraDevice device;
    private CameraCaptureSession session;
    private CaptureRequest.Builder request;
    private Range<Integer> exposureRange;
    /**
     * Written on the camera thread and read by callers of getByteBuffer, hence volatile; null
     * until an image arrives, and again after a stop or close.
     */
    private volatile byte[] frame;
    /**
     * Last requested level, kept so that a level set before the session exists is applied in
     * onConfigured.
     */
    private int brightness;

    /**
     * @param mode {@link CameraFace}: FRONT and ONLY_FRONT pick a front camera, others a back one
     */
    public Camera2Camera(int mode) {
        this.mode = mode;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public boolean setPreviewDisplay(Surface surface, boolean setNull) {
        super.setPreviewDisplay(surface, setNull);
        // A null surface leaves the one already bound in place.
        if (surface != null) {
            this.surface = surface;
        }
        // The surface joins the capture session made at open.
        return surface != null;
    }

    @Override
    public void open() {
        android.hardware.camera2.CameraManager manager = context.getSystemService(android.hardware.camera2.CameraManager.class);
        int facing = mode == CameraFace.FRONT || mode == CameraFace.ONLY_FRONT
                ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        try {
            String id = null;
            for (String each : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(each);
                Integer lens = characteristics.get(CameraCharacteristics.LENS_FACING);
                // The first listed camera is taken as a fallback and replaced by the first one
                // facing the wanted way, whose compensation range is kept too. Example: ids 0
                // (back) and 1 (front) with FRONT wanted: 0 is taken first, then 1 matches and the
                // loop breaks; with no front camera, 0 stays.
                if (id == null || lens != null && lens == facing) {
                    id = each;
                    exposureRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                }
                if (lens != null && lens == facing) {
                    break;
                }
            }
            if (id == null) {
                logFormat("no camera");
                return;
            }
            thread = new HandlerThread("Camera2Camera");
            thread.start();
            handler = new Handler(thread.getLooper());
            // YUV_420_888 at the preview size, with room for two images; acquireLatestImage drops
            // older ones, and each image is closed after conversion, or the reader would run out
            // of buffers.
            reader = ImageReader.newInstance(previewWidth, previewHeight, ImageFormat.YUV_420_888, 2);
            reader.setOnImageAvailableListener(r -> {
                Image image = r.acquireLatestImage();
                if (image != null) {
                    publish(toNv21(image));
                    image.close();
                }
            }, handler);
            // The device and session callbacks run on the handler thread, as does the image
            // listener above.
            manager.openCamera(id, deviceCallback, handler);
        } catch (CameraAccessException | SecurityException e) {
            logStackTrace(e);
            // Releases whatever was created before the failure, such as the thread and the reader.
            close();
        }
    }

    private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            device = camera;
            // The same surfaces go into both the request and the session; a request target outside
            // the session would be rejected. The display surface is read here, so a surface bound
            // later is not in this session.
            List<Surface> targets = new ArrayList<>();
            targets.add(reader.getSurface());
            if (getSurface() != null) {
                targets.add(getSurface());
            }
            try {
                request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                for (Surface target : targets) {
                    request.addTarget(target);
                }
                camera.createCaptureSession(targets, sessionCallback, handler);
            } catch (CameraAccessException e) {
                logStackTrace(e);
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Device loss and errors both end here: the device is released, the kept frame is
            // cleared and streaming is set to false.
            camera.close();
            device = null;
            stopped();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            logFormat("camera error %d", error);
            onDisconnected(camera);
        }
    };

    private final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession configured) {
            session = configured;
            // Builds and sends the first repeating request, carrying the cached brightness.
            setBrightness(brightness);
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession failed) {
            logFormat("capture session failed");
        }
    };

    private void publish(byte[] nv21) {
        frame = nv21;
        setStreaming(true);
    }

    private void stopped() {
        frame = null;
        setStreaming(false);
    }

    @Override
    public void close() {
        if (session != null) {
            session.close();
            session = null;
        }
        if (device != null) {
            device.close();
            device = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
        if (thread != null) {
            thread.quitSafely();
            thread = null;
        }
        frame = null;
        closed();
    }

    @Override
    public boolean isValid() {
        return isStreaming();
    }

    /**
     * Maps the level 0..100 onto the exposure compensation range and renews the repeating request.
     */
    @Override
    public void setBrightness(int level) {
        brightness = level;
        // Read once, since the session is set on the camera thread while this method may run on
        // another.
        CameraCaptureSession s = session;
        if (s == null) {
            return;
        }
        if (exposureRange != null) {
            int min = exposureRange.getLower(), max = exposureRange.getUpper();
            // Linear map; with a range of -12..12, level 0 gives -12, level 50 gives -12 + 24 * 50
            // / 100 = 0, and level 100 gives 12. Integer division truncates toward zero.
            request.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, min + (max - min) * level / 100);
        }
        try {
            s.setRepeatingRequest(request.build(), null, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            logStackTrace(e);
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

    /**
     * YUV_420_888 (any row and pixel strides) to NV21.
     */
    private static byte[] toNv21(Image image) {
        int width = image.getWidth(), height = image.getHeight();
        byte[] nv21 = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer();
        for (int row = 0; row < height; row++) {
            // Rows are copied one at a time so that row padding is dropped; with width 640 and row
            // stride 704, row 1 is read from offset 704 and written at 640.
            y.position(row * planes[0].getRowStride());
            y.get(nv21, row * width, width);
        }
        ByteBuffer u = planes[1].getBuffer(), v = planes[2].getBuffer();
        int rowStride = planes[1].getRowStride(), pixelStride = planes[1].getPixelStride();
        // NV21 keeps one V,U pair per 2x2 block after the luma. For 640x480 the output is 460800
        // bytes, the pairs start at 307200, and 240 rows of 320 pairs follow. Plane 1's strides
        // index both chroma planes.
        for (int row = 0, at = width * height; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                int i = row * rowStride + col * pixelStride;
                nv21[at++] = v.get(i);
                nv21[at++] = u.get(i);
            }
        }
        return nv21;
    }
}
