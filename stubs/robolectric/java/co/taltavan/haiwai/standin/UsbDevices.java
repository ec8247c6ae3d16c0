/*
 * Stand-in for the USB bus (hardware that can't be had here): builds the UsbDevice a device
 * stand-in plugs in, with the framework's hidden USB types (UsbEndpoint, UsbInterface,
 * UsbConfiguration, UsbDevice.Builder), and adds it to Robolectric's UsbManager shadow. Each
 * device gets the next bus address /dev/bus/usb/001/NNN. A device stand-in may give an opener:
 * PermissionDialog.openDevice then calls it for that device's connection.
 */
package co.taltavan.haiwai.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public final class UsbDevices {

    private static final AtomicInteger address = new AtomicInteger(1);
    private static final Map<String, Function<UsbDevice, UsbDeviceConnection>> openers =
            new ConcurrentHashMap<>();

    private UsbDevices() {}

    /** address: endpoint number | UsbConstants.USB_DIR_IN or USB_DIR_OUT; type: USB_ENDPOINT_XFER_*. */
    public static UsbEndpoint endpoint(int address, int type, int maxPacketSize) {
        return new UsbEndpoint(address, type, maxPacketSize, 0);
    }

    public static UsbInterface usbInterface(int id, int cls, int subclass, UsbEndpoint... endpoints) {
        UsbInterface i = new UsbInterface(id, 0, null, cls, subclass, 0);
        i.setEndpoints(endpoints);
        return i;
    }

    /**
     * Plugs in a device of one configuration holding the interfaces. Names and serial may be
     * null; opener null leaves the connection to Robolectric.
     */
    public static UsbDevice attach(Context context, int vid, int pid, String manufacturer,
            String product, String serial, boolean hasPermission,
            Function<UsbDevice, UsbDeviceConnection> opener, UsbInterface... interfaces) {
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(interfaces);
        String name = String.format("/dev/bus/usb/001/%03d", address.incrementAndGet());
        UsbDevice device = new UsbDevice.Builder(name, vid, pid, 0, 0, 0, manufacturer, product,
                "1.00", new UsbConfiguration[] {config}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        if (opener != null) openers.put(name, opener);
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, hasPermission);
        return device;
    }

    static Function<UsbDevice, UsbDeviceConnection> opener(UsbDevice device) {
        return openers.get(device.getDeviceName());
    }
}
