/*
 * Drives the USB printer channel and the camera enumeration channel through Dart. Devices are
 * attached to the Robolectric activity by UsbPrinterDevice and UsbDevices, and USB permission
 * requests are answered by PermissionDialog. A printer attached through printer(serial) writes
 * whatever it is sent into a temp file named after its serial, so print output is checked by
 * reading that file. Each test gets a fresh Dart in setUp, and tearDown turns permission granting
 * back on so a test that denies it does not affect the next one.
 */
package co.taltavan.haiwai.haiwaiyaoqi_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbConstants;

import co.taltavan.haiwai.standin.PermissionDialog;
import co.taltavan.haiwai.standin.UsbDevices;
import co.taltavan.haiwai.standin.UsbPrinterDevice;
import co.taltavan.haiwai.start.Dart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/** USB printer and camera channels against the stand-in devices and permission dialog. */
@RunWith(RobolectricTestRunner.class)
public class UsbPluginsTest {

    private static final String PRINTER = "co.taltavan.haiwai/usb_printer";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Dart dart;

    @Before
    public void setUp() {
        dart = Dart.start();
    }

    @After
    public void tearDown() {
        PermissionDialog.setGrant(true);
        dart.finish();
    }

    /**
     * Builds print arguments with vid, pid and serial as lowercase hex strings. pid is always
     * "811e", the product id that printer() attaches; vid and serial vary so a call can name a
     * printer that is not attached, and data may be null.
     */
    private static Map<String, Object> print(String vid, String serial, byte[] data) {
        Map<String, Object> m = new HashMap<>();
        m.put("vid", vid);
        m.put("pid", "811e");
        m.put("serial", serial);
        m.put("data", data);
        return m;
    }

    private File printer(String serial) throws Exception {
        File out = tmp.newFile(serial);
        // Vendor 0x0fe6 and product 0x811e are reported back by list as the four-digit lowercase
        // hex strings "0fe6" and "811e".
        UsbPrinterDevice.attach(dart.activity(), 0x0fe6, 0x811e, serial, out);
        return out;
    }

    @Test
    public void printsToTheChosenOfTwoPrinters() throws Exception {
        File first = printer("A1");
        File second = printer("B2");
        // The two printers share vid and pid and differ only by serial.
        List<?> list = (List<?>) dart.call(PRINTER, "list", null).value;
        assertEquals(2, list.size());
        Map<?, ?> b = (Map<?, ?>) list.stream().filter(p -> "B2".equals(((Map<?, ?>) p).get("serial"))).findFirst().get();
        assertEquals("0fe6", b.get("vid"));
        assertEquals("811e", b.get("pid"));
        assertEquals("Stand-in USB Printer", b.get("name"));
        // No permission has been requested yet; print asks for it through PermissionDialog, which
        // grants by default.
        assertEquals(false, b.get("hasPermission"));

        // A 40,000-byte payload with a fixed seed, so the byte-for-byte comparison gives the same
        // result on every run.
        byte[] data = new byte[40_000];
        new Random(7).nextBytes(data);
        assertEquals(true, dart.call(PRINTER, "print", print("0fe6", "B2", data)).value);
        assertArrayEquals(data, Files.readAllBytes(second.toPath()));
        // The other printer, with the same vid and pid, received nothing, so the serial alone
        // picked the device.
        assertEquals(0, first.length());
    }

    @Test
    public void printFailsWhenDeniedWithoutDataOrForAnUnknownPrinter() throws Exception {
        File out = printer("A1");
        byte[] data = {27, 64, 10};
        // In turn: null data, a vid with no attached printer, and denied permission all return
        // false, and nothing reaches the file.
        assertEquals(false, dart.call(PRINTER, "print", print("0fe6", "A1", null)).value);
        assertEquals(false, dart.call(PRINTER, "print", print("04b8", "A1", data)).value);
        PermissionDialog.setGrant(false);
        assertEquals(false, dart.call(PRINTER, "print", print("0fe6", "A1", data)).value);
        assertEquals(0, out.length());
    }

    /** Two prints sent before the permission dialog answers are both answered. */
    @Test
    public void printsWaitingOnOnePermissionDialogAreAllAnswered() throws Exception {
        File out = printer("A1");
        // send returns at once with a reference that is filled when the reply arrives, so both
        // prints are pending while a single permission dialog is open.
        List<AtomicReference<Dart.Reply>> replies = List.of(
                dart.send(PRINTER, "print", print("0fe6", "A1", new byte[] {65, 10})),
                dart.send(PRINTER, "print", print("0fe6", "A1", new byte[] {66, 10})));
        Dart.idleUntil(() -> replies.stream().allMatch(r -> r.get() != null), 5_000);
        // The expected text depends on Reply.toString giving "success true"; the file content
        // "A\nB\n" shows the two prints ran in the order they were sent.
        assertEquals("[success true, success true]", replies.toString());
        assertEquals("A\nB\n", Files.readString(out.toPath()));
    }

    @Test
    public void enumeratesUvcCamerasByDeviceName() throws Exception {
        printer("A1");
        // Attaches two video cameras, the first with no manufacturer or product name and the
        // second named "Acme" "Cam". Each has two video-class interfaces, the second with a bulk
        // IN endpoint at address 0x81 and a 512-byte packet size. The printer attached above must
        // not be counted.
        for (String[] names : new String[][] {{null, null}, {"Acme", "Cam"}}) {
            UsbDevices.attach(dart.activity(), 0x1bcf, 0x2c99, names[0], names[1], null, false, null,
                    UsbDevices.usbInterface(0, UsbConstants.USB_CLASS_VIDEO, 1),
                    UsbDevices.usbInterface(1, UsbConstants.USB_CLASS_VIDEO, 2,
                            UsbDevices.endpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 512)));
        }
        List<?> cameras = (List<?>) dart.call("com.haiwaiyaoqi/camera", "enumerateCameras", null).value;
        assertEquals(2, cameras.size());
        Map<?, ?> first = (Map<?, ?>) cameras.get(0);
        Map<?, ?> second = (Map<?, ?>) cameras.get(1);
        assertEquals(0, first.get("index"));
        // With no names the friendly name falls back to fixed text followed by vid:pid in hex;
        // with names it is the manufacturer and product joined by a space.
        assertEquals("USB摄像头 1bcf:2c99", first.get("friendlyName"));
        assertEquals("1bcf", first.get("vid"));
        assertEquals("2c99", first.get("pid"));
        assertEquals(1, second.get("index"));
        assertEquals("Acme Cam", second.get("friendlyName"));
        // Indexes follow the order of devicePath.
        assertTrue(((String) first.get("devicePath")).compareTo((String) second.get("devicePath")) < 0);
    }
}
