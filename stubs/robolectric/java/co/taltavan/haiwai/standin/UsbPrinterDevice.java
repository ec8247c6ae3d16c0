/*
 * Stand-in for a USB printer (hardware that can't be had here): one printer-class interface
 * (class 7) with a bulk OUT endpoint, plugged in without permission. What a connection sends
 * it by bulkTransfer, it takes from Robolectric's outgoing pipe (1,024 bytes) on its own thread
 * and appends to the out file, which attach empties. As a real printer acknowledges each
 * transfer, releaseInterface returns only once the printer has taken in all it was sent.
 */
package co.taltavan.haiwai.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class UsbPrinterDevice {

    private UsbPrinterDevice() {}

    public static void attach(Context context, int vid, int pid, String serial, File out) throws IOException {
        new FileOutputStream(out).close();
        UsbInterface printer = UsbDevices.usbInterface(0, UsbConstants.USB_CLASS_PRINTER, 1,
                UsbDevices.endpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 512));
        UsbDevices.attach(context, vid, pid, "Stand-in", "USB Printer", serial, false,
                device -> new Connection(device, out), printer);
    }

    private static final class Connection extends UsbDeviceConnection {
        private final File out;
        private Thread printer;
        private long sent;
        private long taken;

        Connection(UsbDevice device, File out) {
            super(device);
            this.out = out;
        }

        @Override
        public boolean claimInterface(UsbInterface intf, boolean force) {
            if (!super.claimInterface(intf, force)) return false;
            InputStream in = shadowOf(this).getOutgoingDataStream();
            printer = new Thread(() -> take(in), "usb-printer");
            printer.setDaemon(true);
            printer.start();
            return true;
        }

        @Override
        public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            int n = super.bulkTransfer(endpoint, buffer, offset, length, timeout);
            if (n > 0) synchronized (this) { sent += n; }
            return n;
        }

        @Override
        public boolean releaseInterface(UsbInterface intf) {
            synchronized (this) {
                try {
                    while (taken < sent && printer.isAlive()) wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return super.releaseInterface(intf);
        }

        private void take(InputStream in) {
            try (FileOutputStream file = new FileOutputStream(out, true)) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    file.write(buffer, 0, n);
                    synchronized (this) {
                        taken += n;
                        notifyAll();
                    }
                }
            } catch (IOException closed) {
                // the interface was released: the pipe is closed
            }
        }
    }
}
