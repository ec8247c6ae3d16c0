// The camera service example: plugs in the UVC camera stand-in (streaming the picture given as
// the first argument, else a drawn test card; with a second argument "camera2", the built-in
// camera stand-in, opened through camera2 with rule ANDROID and api 1), turns on CameraManager's service mode and opens the
// camera, so that CameraService (bound for real, with its CONFIG bundle) hosts it; prints what
// comes back through the service and writes a snapshot. See README.md for the command.
package co.taltavan.haiwai.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.graphics.Bitmap;

import co.taltavan.haiwai.standin.BuiltInCamera;
import co.taltavan.haiwai.standin.UvcCameraDevice;

import com.welrarex.middleware.camera.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CameraServiceExample {
    private static final String PICTURE = "camera.example.picture", CAMERA2 = "camera.example.camera2";

    public static void main(String[] args) {
        // The test runs in Robolectric's class loader: the picture goes over as a system property.
        if (args.length > 0) {
            System.setProperty(PICTURE, args[0]);
        }
        System.setProperty(CAMERA2, String.valueOf(args.length > 1 && args[1].equals("camera2")));
        DartConsole.runAndExit(CameraServiceExample.class);
    }

    @Test
    public void run() throws Exception {
        // bindService then creates the declared service and calls its onBind with the intent.
        System.setProperty("robolectric.bindRealServices", "true");
        String picture = System.getProperty(PICTURE);
        File file = picture != null ? new File(picture) : testCard();
        Application app = RuntimeEnvironment.getApplication();
        boolean camera2 = Boolean.getBoolean(CAMERA2);
        CameraManager cm = CameraManager.getInstance();
        if (camera2) {
            BuiltInCamera.attach(file);
            cm.setRule(CameraManager.SelectionRule.ANDROID);
            cm.setApi(1);
        } else {
            UvcCameraDevice.attach(app, 0x1234, 0x5678, file);
            cm.setRule(CameraManager.SelectionRule.AUTO);
        }
        cm.setCameraChangeListener(on -> System.out.println("camera change: " + on));
        cm.enableCameraService(true, 0, "camera service example");
        cm.open(app, -1, -1);
        System.out.println("camera: " + cm.getCamera().getClass().getSimpleName() + ", picture " + file);
        System.out.println("open: " + Dart.idleUntil(cm::isOpen, 15_000));
        System.out.println("foreground notification: " + shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0).extras.getString("android.title"));
        System.out.println("frame: " + cm.getByteBuffer().length + " bytes NV21 "
                + cm.getCamera().getPreviewWidth() + "x" + cm.getCamera().getPreviewHeight());
        cm.setBrightness(30);
        Dart.idleUntil(() -> false, 300);
        System.out.println("brightness 30 -> device value " + (camera2
                ? BuiltInCamera.exposureCompensation() : UvcCameraDevice.brightness(0x1234, 0x5678)));
        File out = File.createTempFile("camera-service", ".jpg");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            cm.snapshot().compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        System.out.println("snapshot: " + out.getAbsolutePath() + " (" + out.length() + " bytes)");
        System.out.println("close: CameraService's onUnbind ends the process");
        cm.close();
        Dart.idleUntil(() -> false, 2_000);
    }

    private static File testCard() throws Exception {
        BufferedImage card = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Color[] bars = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK};
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                card.setRGB(x, y, bars[x / 8].getRGB());
            }
        }
        File file = File.createTempFile("test-card", ".png");
        ImageIO.write(card, "png", file);
        return file;
    }
}
