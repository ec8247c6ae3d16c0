/*
 * Stand-in for the device's built-in camera (hardware that can't be had here): a shadow of
 * android.hardware.Camera on Robolectric's ShadowCamera, which keeps the camera infos and each
 * camera's parameters (exposure compensation -6..6 among them). attach registers a back camera;
 * while a camera opened on it previews with a preview callback, it streams the picture, scaled to
 * the preview size, as NV21 frames through that callback, one each 33 ms.
 */
package co.taltavan.haiwai.standin;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;

@SuppressWarnings("deprecation")
@Implements(Camera.class)
public class BuiltInCamera extends ShadowCamera {

    private static volatile BufferedImage picture;
    private Thread streaming;

    /** Registers camera 0, facing back, streaming the picture (any image ImageIO reads). */
    public static void attach(File picture) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        addCameraInfo(0, info);
        BuiltInCamera.picture = UvcCameraDevice.read(picture);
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
        BufferedImage shown = null;
        Camera.Size shownSize = null;
        byte[] nv21 = null;
        while (true) {
            Camera.Size size;
            synchronized (this) {
                if (!isPreviewing() || isReleased()) {
                    streaming = null;
                    return;
                }
                size = getParameters().getPreviewSize();
            }
            if (shown != picture || !size.equals(shownSize)) {
                shown = picture;
                shownSize = size;
                nv21 = nv21(shown, size.width, size.height);
            }
            invokePreviewCallback(nv21);
            try {
                Thread.sleep(33);
            } catch (InterruptedException e) {
                return;
            }
        }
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
}
