/*
 * Exercises the camera paths: the UVC channel, the osai channel, CameraManager with Camera2,
 * reconnecting to a stored camera, and CameraService over a binder. The devices come from
 * UvcCameraDevice and BuiltInCamera and serve a two-colour picture. Each check decodes the
 * returned JPEG and samples the middle row at a quarter and at three quarters of the width,
 * confirming both the size and that the halves were not swapped. CameraManager is a singleton, so
 * tearDown releases it and resets permission and Robolectric's camera info.
 */
package com.welrarex.middleware.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import co.taltavan.haiwai.standin.BuiltInCamera;
import co.taltavan.haiwai.standin.PermissionDialog;
import co.taltavan.haiwai.standin.UvcCameraDevice;
import co.taltavan.haiwai.start.Dart;
import com.welrarex.middleware.base.PreferenceConfig;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private static final String UVC = "co.taltavan.haiwai/uvc_frame";
    private static final String OSAI = "co.taltavan.haiwai/osai";
    /**
     * 24-bit RGB values as returned by BufferedImage.getRGB.
     */
    private static final int RED = 0xff0000, BLUE = 0x0000ff;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        CameraManager.getInstance().release();
        PermissionDialog.setGrant(true);
        ShadowCamera.clearCameraInfo();
    }

    /** A picture: left half left, right half right. */
    private File picture(int left, int right) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        // Walks the pixels row by row, with i % 64 as x and i / 64 as y; columns 0 to 31 get left
        // and 32 to 63 get right.
        for (int i = 0; i < 64 * 48; i++) image.setRGB(i % 64, i / 64, i % 64 < 32 ? left : right);
        File file = folder.newFile();
        ImageIO.write(image, "png", file);
        return file;
    }

    /** The JPEG is w wide and shows left on its left and right on its right. */
    private static void assertShows(Object jpeg, int w, int left, int right) throws Exception {
        // For w = 320 it samples x = 80, expecting left, and x = 240, expecting right. Each of the
        // three 8-bit channels may differ by less than 40 to allow for JPEG and scaling loss, and
        // the failure message is the actual pixel in hex.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream((byte[]) jpeg));
        assertEquals(w, image.getWidth());
        for (int x : new int[] {w / 4, w * 3 / 4}) {
            int actual = image.getRGB(x, image.getHeight() / 2), expected = x < w / 2 ? left : right;
            for (int shift = 0; shift < 24; shift += 8) {
                assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) < 40);
            }
        }
    }

    @Test
    public void uvcFrameStreamsThePicture() throws Exception {
        UvcCameraDevice.attach(app, 0x1234, 0x5678, picture(RED, BLUE));
        Dart dart = Dart.start();
        assertEquals(true, dart.call(UVC, "open", Map.of("index", 0, "width", 640, "height", 480)).value);
        assertEquals(Map.of("open", true, "width", 640, "height", 480), dart.call(UVC, "info", Map.of()).value);
        // maxWidth 320 scales the 640-wide frame down; with no maxWidth the full 640 width is
        // returned.
        assertShows(dart.call(UVC, "snapshot", Map.of("maxWidth", 320, "quality", 80)).value, 320, RED, BLUE);
        assertShows(dart.call(UVC, "snapshot", Map.of()).value, 640, RED, BLUE);
        // Swapping the colours shows up in the next snapshot, so snapshots are taken from current
        // frames.
        UvcCameraDevice.setPicture(0x1234, 0x5678, picture(BLUE, RED));
        assertShows(dart.call(UVC, "snapshot", Map.of("maxWidth", 320)).value, 320, BLUE, RED);
        assertEquals(true, dart.call(UVC, "close", Map.of()).value);
        assertEquals(false, ((Map<?, ?>) dart.call(UVC, "info", Map.of()).value).get("open"));
        assertEquals(null, dart.call(UVC, "snapshot", Map.of()).value);
    }

    @Test
    public void uvcFrameOpenFailsWithoutCameraOrPermission() throws Exception {
        Dart dart = Dart.start();
        // Fails first with no camera attached, then with a camera attached but permission denied.
        assertEquals(false, dart.call(UVC, "open", Map.of()).value);
        UvcCameraDevice.attach(app, 0x1234, 0x5678, picture(RED, BLUE));
        PermissionDialog.setGrant(false);
        assertEquals(false, dart.call(UVC, "open", Map.of()).value);
    }

    @Test
    public void osaiCameraCalls() throws Exception {
        UvcCameraDevice.attach(app, 0x1234, 0x5678, picture(RED, BLUE));
        Dart dart = Dart.start();
        // The camera opens asynchronously, so wait up to 10 s for the first frame.
        dart.call(OSAI, "initialize", Map.of("openCamera", true));
        assertTrue(Dart.idleUntil(() -> CameraManager.getInstance().snapshot() != null, 10_000));
        assertEquals(true, dart.call(OSAI, "openCamera", Map.of()).value);
        assertShows(dart.call(OSAI, "snapshot", Map.of("maxWidth", 320)).value, 320, RED, BLUE);
        assertEquals(true, dart.call(OSAI, "setUsbCamera", Map.of("index", 0)).value);
        // The open camera answers its own ids, so choosing it again leaves the rule alone.
        assertEquals(null, CameraManager.getInstance().getRule());
        // Index 5 is not the open camera, and the rule becomes AUTO.
        assertEquals(true, dart.call(OSAI, "setUsbCamera", Map.of("index", 5)).value);
        assertEquals(CameraManager.SelectionRule.AUTO, CameraManager.getInstance().getRule());
        assertEquals(true, dart.call(OSAI, "setCameraRule", Map.of("rule", 2)).value);
        assertEquals(true, dart.call(OSAI, "setCameraBrightness", Map.of("brightness", 70)).value);
        // Brightness 70 percent becomes 255 * 70 / 100 = 178 in integer arithmetic on the device,
        // and it is applied asynchronously.
        assertTrue(Dart.idleUntil(() -> UvcCameraDevice.brightness(0x1234, 0x5678) == 255 * 70 / 100, 10_000));
        assertEquals(true, dart.call(OSAI, "closeCamera", Map.of()).value);
        assertEquals(true, dart.call(OSAI, "release", Map.of()).value);
        assertFalse(CameraManager.getInstance().isOpen());
    }

    @Test
    public void osaiBuiltInCamera() throws Exception {
        BuiltInCamera.attach(picture(RED, BLUE));
        Dart dart = Dart.start();
        // The rule is held by Middleware, which exists once initialize has run.
        dart.call(OSAI, "initialize", Map.of("openCamera", false));
        // Rule 1 chosen here makes the second initialize open the built-in camera as a
        // LegacyCamera.
        assertEquals(true, dart.call(OSAI, "setCameraRule", Map.of("rule", 1)).value);
        dart.call(OSAI, "initialize", Map.of("openCamera", true));
        assertTrue(CameraManager.getInstance().getCamera() instanceof LegacyCamera);
        assertTrue(Dart.idleUntil(() -> CameraManager.getInstance().snapshot() != null, 10_000));
        assertEquals(true, dart.call(OSAI, "openCamera", Map.of()).value);
        assertShows(dart.call(OSAI, "snapshot", Map.of("maxWidth", 320)).value, 320, RED, BLUE);
        assertEquals(true, dart.call(OSAI, "release", Map.of()).value);
        // After release there is no camera, so snapshot returns null.
        assertEquals(null, dart.call(OSAI, "snapshot", Map.of()).value);
    }

    @Test
    public void builtInCameraThroughCamera2() throws Exception {
        CameraManager manager = CameraManager.getInstance();
        // API 1 is the choice under which the built-in camera opens as a Camera2Camera, as checked
        // below.
        manager.setApi(1);
        manager.setRule(CameraManager.SelectionRule.ANDROID);
        // No built-in camera exists yet, so open leaves the manager closed, and close after that
        // failed open must not throw.
        manager.open(app, -1, -1);
        assertFalse(manager.isOpen());
        manager.close();
        BuiltInCamera.attach(picture(RED, BLUE));
        // Once the camera is attached, the same open succeeds and finishes asynchronously.
        manager.open(app, -1, -1);
        assertTrue(manager.getCamera() instanceof Camera2Camera);
        assertTrue(Dart.idleUntil(manager::isOpen, 10_000));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        manager.snapshot().compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        assertShows(jpeg.toByteArray(), 640, RED, BLUE);
        manager.setBrightness(75);
        // Brightness 75 is expected to reach the camera as exposure compensation 3, applied
        // asynchronously.
        assertTrue(Dart.idleUntil(() -> Integer.valueOf(3).equals(BuiltInCamera.exposureCompensation()), 10_000));
        manager.close();
        assertFalse(manager.isOpen());
    }

    @Test
    public void reconnectOpensTheStoredCamera() throws Exception {
        UvcCameraDevice.attach(app, 0x1234, 0x5678, picture(RED, BLUE));
        UvcCameraDevice.attach(app, 0x4321, 0x8765, picture(BLUE, RED));
        // Stores 0x4321:0x8765, the second camera, as the one to reconnect to.
        PreferenceConfig.init(app, app.getFilesDir() + "/mmkv");
        PreferenceConfig.encode("CAMERA_VID", 0x4321);
        PreferenceConfig.encode("CAMERA_PID", 0x8765);
        CameraManager manager = CameraManager.getInstance();
        manager.setRule(CameraManager.SelectionRule.USB);
        // Opens the first camera explicitly and closes it; reconnect must still pick the stored
        // camera rather than the one opened last.
        manager.open(app, 0x1234, 0x5678);
        manager.close();
        assertTrue(manager.reconnect());
        assertTrue(Dart.idleUntil(() -> manager.snapshot() != null, 10_000));
        assertEquals(0x4321, ((UsbCamera) manager.getCamera()).getVid());
    }

    /** Frames come through CameraService, over parcels as from a service in another process. */
    @Test
    public void cameraServiceStreams() throws Exception {
        // The real stub sits behind a Binder that forwards each transact, so every call is
        // marshalled through Parcels.
        IBinder stub = Robolectric.setupService(CameraService.class).onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CameraService.class), new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        });
        UvcCameraDevice.attach(app, 0x1234, 0x5678, picture(RED, BLUE));
        CameraManager manager = CameraManager.getInstance();
        // No rule is set: the service camera takes AUTO.
        manager.enableCameraService(true, 0, "camera");
        // Copy-on-write, because the listener may be called from a camera thread while the test
        // reads the list.
        List<Boolean> changes = new CopyOnWriteArrayList<>();
        manager.setCameraChangeListener(changes::add);
        manager.open(app, -1, -1);
        assertTrue(manager.getCamera() instanceof ServiceCamera);
        assertTrue(Dart.idleUntil(() -> manager.isOpen() && manager.snapshot() != null, 10_000));
        // The service was started with a CONFIG bundle whose FOREGROUND flag is true.
        assertTrue(shadowOf(app).getNextStartedService().getBundleExtra("CONFIG").getBoolean("FOREGROUND"));
        manager.close();
        // The listener sees true when the camera opens and false when it closes, in that order.
        assertEquals(List.of(true, false), changes);
    }

    /** A stack trace whose text holds a percent sign, such as an encoded path, is logged as it is. */
    @Test
    public void stackTraceWithAPercentSignIsLogged() {
        List<String> lines = new CopyOnWriteArrayList<>();
        // The message contains percent sequences that a format string would read as conversions;
        // the assertions require exactly one log call with the text unchanged.
        LegacyCamera camera = new LegacyCamera(CameraFace.BACK);
        camera.setLogcatCallback(new LogcatCallback.Stub() {
            @Override
            public void log(String message) {
                lines.add(message);
            }
        });
        camera.logStackTrace(new FileNotFoundException("/sdcard/%E4%B8%AD%d.jpg"));
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).startsWith("java.io.FileNotFoundException: /sdcard/%E4%B8%AD%d.jpg"));
    }
}
