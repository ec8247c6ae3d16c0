/*
 * Stand-in for the device's built-in camera (hardware that can't be had here): a shadow of
 * android.hardware.Camera on Robolectric's ShadowCamera, which keeps the camera infos and each
 * camera's parameters (exposure compensation -6..6 among them). attach registers a back camera;
 * while a camera opened on it previews with a preview callback, it streams the picture, scaled to
 * the preview size, as NV21 frames through that callback, one each 33 ms.
 * The same camera through camera2: attach also registers camera "0" with Robolectric's camera2
 * CameraManager shadow (facing back, AE compensation -6..6); Session shadows the capture session:
 * while its repeating request runs it posts a frame to each target surface each 33 ms and keeps the
 * request's AE compensation; Frame shadows the ImageReader's images, whose YUV_420_888 planes hold
 * the picture scaled to the image's size.
 */
package co.taltavan.haiwai.standin;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.os.Handler;
import android.util.Range;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.List;

@SuppressWarnings("deprecation")
@Implements(Camera.class)
public class BuiltInCamera extends ShadowCamera {

    private static volatile BufferedImage picture;
    private static volatile Integer exposure;
    private static List<Object> frameKey;
    private static byte[] frame;
    private Thread streaming;

    /** Registers camera 0, facing back, streaming the picture (any image ImageIO reads). */
    public static void attach(File picture) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        addCameraInfo(0, info);
        BuiltInCamera.picture = UvcCameraDevice.read(picture);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        try {
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.hardware.camera2.CameraManager.class))
                    .addCamera("0", characteristics);
        } catch (IllegalArgumentException alreadyAdded) {
            // camera2 keeps the first registration; the new picture is streamed all the same
        }
    }

    /** The AE exposure compensation of the last repeating camera2 request, null before any. */
    public static Integer exposureCompensation() {
        return exposure;
    }

    @Implementation
    @Override
    protected synchronized void startPreview() {
        super.startPreview();
        if (streaming == null) {
            streaming = new Thread(this::stream, "BuiltInCamera");
            streaming.setDaemon(true);
            streaming.start();
        }
    }

    private void stream() {
        while (true) {
            Camera.Size size;
            synchronized (this) {
                if (!isPreviewing() || isReleased()) {
                    streaming = null;
                    return;
                }
                size = getParameters().getPreviewSize();
            }
            invokePreviewCallback(frame(size.width, size.height));
            try {
                Thread.sleep(33);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The picture as NV21 at w x h, made again only when the picture or the size changes. */
    private static synchronized byte[] frame(int w, int h) {
        List<Object> key = List.of(picture, w, h);
        if (!key.equals(frameKey)) {
            frameKey = key;
            frame = nv21(picture, w, h);
        }
        return frame;
    }

    /** The picture scaled to w x h as NV21: the Y plane, then V and U interleaved, 2x2 subsampled. */
    private static byte[] nv21(BufferedImage picture, int w, int h) {
        BufferedImage scaled = UvcCameraDevice.scale(picture, w, h);
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[y * w + x] = UvcCameraDevice.luma(scaled.getRGB(x, y));
            }
        }
        for (int y = 0, i = w * h; y < h; y += 2) {
            for (int x = 0; x < w; x += 2, i += 2) {
                int rgb = UvcCameraDevice.mean(scaled.getRGB(x, y), scaled.getRGB(x + 1, y + 1));
                out[i] = UvcCameraDevice.chromaV(rgb);
                out[i + 1] = UvcCameraDevice.chromaU(rgb);
            }
        }
        return out;
    }

    /** A camera2 capture session on the built-in camera. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        private volatile CaptureRequest repeating;
        private volatile boolean closed;
        private Thread streaming;

        @Implementation
        @Override
        protected synchronized int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            exposure = request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
            repeating = request;
            if (streaming == null) {
                streaming = new Thread(this::stream, "BuiltInCamera2");
                streaming.setDaemon(true);
                streaming.start();
            }
            return 1;
        }

        @Implementation
        @Override
        protected void close() {
            closed = true;
            super.close();
        }

        /** Each target gets a frame: for an ImageReader's surface, an image becomes available. */
        private void stream() {
            while (!closed) {
                for (Surface target : repeating.getTargets()) {
                    target.unlockCanvasAndPost(target.lockCanvas(null));
                }
                try {
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** An ImageReader's image: the picture as NV21, handed out as YUV_420_888 planes (V and U interleaved). */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Image image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long readerUsage) throws ClassNotFoundException {
            int w = image.getWidth(), h = image.getHeight();
            byte[] nv21 = frame(w, h);
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(plane, 3);
            // Y, U, V: offset and length in the NV21 frame, row stride, pixel stride
            int[][] layouts = {{0, w * h, w, 1}, {w * h + 1, w * h / 2 - 1, w, 2}, {w * h, w * h / 2, w, 2}};
            for (int i = 0; i < 3; i++) {
                int[] l = layouts[i];
                Array.set(planes, i, ReflectionHelpers.callConstructor(plane,
                        ClassParameter.from(image.getClass(), image), ClassParameter.from(int.class, l[2]),
                        ClassParameter.from(int.class, l[3]), ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(nv21, l[0], l[1]).slice())));
            }
            return planes;
        }
    }
}
