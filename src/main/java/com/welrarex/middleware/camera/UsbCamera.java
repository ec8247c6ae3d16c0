/*
 * Drives a UVC camera directly through the Android USB host API. open hands the work to a new
 * thread. That thread finds the device, gets permission, parses the raw descriptors for a YUY2
 * frame of the preview size, negotiates the stream, and then loops over bulk payloads. Whole
 * frames become NV21, are kept in frame and are drawn on the surface. close, from any thread, sets
 * closing and closes the shared connection, which ends the reader's wait.
 */
package com.welrarex.middleware.camera;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A USB video class camera streaming uncompressed YUYV over a bulk endpoint, read with UsbRequest.
 * open runs on a worker thread of its own (permission, probe/commit, reading); close stops it.
 * vid or pid -1 matches any UVC device; once a device is open, getVid/getPid answer its ids.
 */
public class UsbCamera extends ICamera {
    /**
     * USB class code 14 is video; subclasses 1 and 2 are the UVC control and streaming interfaces.
     */
    private static final int VIDEO = 14, VIDEO_CONTROL = 1, VIDEO_STREAMING = 2;
    private static final int SET_CUR = 0x01, GET_CUR = 0x81, GET_MIN = 0x82, GET_MAX = 0x83;
    private static final int TO_INTERFACE = 0x21, FROM_INTERFACE = 0xA1;
    /**
     * Control selectors: probe and commit on the streaming interface, brightness on the processing
     * unit; each one goes in the high byte of wValue.
     */
    private static final int VS_PROBE = 1, VS_COMMIT = 2, PU_BRIGHTNESS = 2;
    private static final int TIMEOUT = 1000;
    private static final String PERMISSION = "com.welrarex.middleware.camera.USB_PERMISSION";

    protected volatile int pid;
    protected volatile int vid;
    protected final String tag;
    private Context context;
    private Nv21ToBitmapConverter converter;
    /**
     * Set by close on the caller's thread and polled by the reader thread, so it is volatile.
     */
    private volatile boolean closing;
    private volatile byte[] frame;
    /**
     * Non-null only while the reader thread holds an open device; close and setBrightness read it
     * from other threads.
     */
    private volatile UsbDeviceConnection connection;
    private volatile int brightness;
    /**
     * Filled by commit on the reader thread; unitId 0 means no processing unit was found, and the
     * range stays 0..100 when GET_MIN or GET_MAX fail.
     */
    private int controlInterface, unitId, minBrightness = 0, maxBrightness = 100;

    public UsbCamera(int pid, int vid, String tag) {
        this.pid = pid;
        this.vid = vid;
        this.tag = tag;
    }

    public int getPid() {
        return pid;
    }

    public int getVid() {
        return vid;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public boolean setPreviewDisplay(Surface surface, boolean setNull) {
        super.setPreviewDisplay(surface, setNull);
        // A null bind keeps the old surface in the field; nullSurface stops drawing to it.
        if (surface != null) {
            this.surface = surface;
        }
        // Reports success only for a real surface; the drawing itself happens on the reader
        // thread, in publish.
        return surface != null;
    }

    @Override
    public void open() {
        closing = false;
        new Thread(this::run, "UsbCamera").start();
    }

    @Override
    public void close() {
        // Set before the connection is closed, so the reader leaves its loop and skips the
        // device-lost path in run.
        closing = true;
        UsbDeviceConnection c = connection;
        if (c != null) {
            // The reader's wait ends with the connection; it then releases its request.
            c.close();
        }
        frame = null;
        closed();
    }

    @Override
    public boolean isValid() {
        return isStreaming();
    }

    @Override
    public void setBrightness(int level) {
        brightness = level;
        if (connection != null) {
            sendBrightness();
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
     * The UVC device with a video streaming interface that vid/pid name, the first by device name
     * when several match; null when none.
     */
    static UsbDevice find(UsbManager usb, int vid, int pid) {
        UsbDevice found = null;
        for (UsbDevice d : usb.getDeviceList().values()) {
            // Ties go to the smallest device name, e.g. /dev/bus/usb/001/002 over
            // /dev/bus/usb/001/005, so the pick does not depend on map order.
            if ((vid == -1 || d.getVendorId() == vid) && (pid == -1 || d.getProductId() == pid)
                    && videoInterface(d, VIDEO_STREAMING) != null
                    && (found == null || d.getDeviceName().compareTo(found.getDeviceName()) < 0)) {
                found = d;
            }
        }
        return found;
    }

    private static UsbInterface videoInterface(UsbDevice device, int subclass) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface f = device.getInterface(i);
            if (f.getInterfaceClass() == VIDEO && f.getInterfaceSubclass() == subclass) {
                return f;
            }
        }
        return null;
    }

    private void run() {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = find(usb, vid, pid);
        if (device == null) {
            log("no UVC camera " + vid + ":" + pid);
            return;
        }
        try {
            // Permission is asked only when it is missing; the wait blocks this worker thread, not
            // the caller of open.
            if (!usb.hasPermission(device) && !requestPermission(usb, device)) {
                log("no permission for " + device.getDeviceName());
                return;
            }
        } catch (InterruptedException e) {
            return;
        }
        UsbDeviceConnection c = usb.openDevice(device);
        if (c == null) {
            log("cannot open " + device.getDeviceName());
            return;
        }
        // Published before negotiation, so a close during commit closes the device under it.
        connection = c;
        vid = device.getVendorId();
        pid = device.getProductId();
        UsbInterface stream = videoInterface(device, VIDEO_STREAMING);
        UsbInterface control = videoInterface(device, VIDEO_CONTROL);
        UsbEndpoint in = null;
        // Takes the last bulk IN endpoint of the streaming interface; a camera with no bulk IN
        // endpoint leaves in null and fails below.
        for (int i = 0; i < stream.getEndpointCount(); i++) {
            UsbEndpoint e = stream.getEndpoint(i);
            if (e.getDirection() == UsbConstants.USB_DIR_IN && e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                in = e;
            }
        }
        // Claiming with force detaches any kernel driver; a missing endpoint, a failed claim or a
        // failed commit all end in a size of -1.
        int payloadSize = in == null || closing || !c.claimInterface(stream, true) ? -1 : commit(c, stream, control);
        if (payloadSize <= 0) {
            log("cannot stream " + previewWidth + "x" + previewHeight + " YUYV from " + device.getDeviceName());
            c.close();
            connection = null;
            return;
        }
        sendBrightness();
        read(c, in, payloadSize);
        connection = null;
        if (!closing) {
            // The device went away while streaming.
            c.close();
            frame = null;
            setStreaming(false);
        }
    }

    private boolean requestPermission(UsbManager usb, UsbDevice device) throws InterruptedException {
        CountDownLatch answered = new CountDownLatch(1);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Any broadcast with this action ends the wait; the answer itself is read back
                // from hasPermission.
                answered.countDown();
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, new IntentFilter(PERMISSION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(PERMISSION));
        }
        try {
            // UsbManager adds the device and grant extras to this intent, which from API level S
            // on requires a mutable PendingIntent.
            int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            usb.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                    new Intent(PERMISSION).setPackage(context.getPackageName()), mutable));
            // A timeout is not treated as an error: with no answer within 15 s, hasPermission
            // simply returns false.
            answered.await(15, TimeUnit.SECONDS);
        } finally {
            context.unregisterReceiver(receiver);
        }
        return usb.hasPermission(device);
    }

    /**
     * Finds the YUYV frame of the preview size and the processing unit in the descriptors,
     * negotiates the stream (probe, then commit) and returns the payload size, or -1.
     */
    private int commit(UsbDeviceConnection c, UsbInterface stream, UsbInterface control) {
        byte[] d = c.getRawDescriptors();
        int subclass = 0, format = 0, frameFormat = 0, frameIndex = 0;
        // Walks the descriptors by their bLength byte; a zero length stops the loop, so a
        // malformed entry cannot make it spin.
        for (int i = 0; d != null && i + 2 < d.length && (d[i] & 0xff) > 0; i += d[i] & 0xff) {
            int type = d[i + 1] & 0xff, kind = d[i + 2];
            // Type 0x04 is an interface descriptor, with its class at offset 5 and its subclass at
            // 6; 0x24 is class-specific, with its subtype at offset 2.
            if (type == 0x04) {
                // An interface descriptor: what follows belongs to it.
                subclass = (d[i + 5] & 0xff) == VIDEO ? d[i + 6] : 0;
            } else if (type == 0x24 && subclass == VIDEO_CONTROL && kind == 0x05) {
                // A processing unit descriptor (subtype 5 under video control); its bUnitID at
                // offset 3 addresses the brightness control.
                unitId = d[i + 3] & 0xff;
            } else if (type == 0x24 && subclass == VIDEO_STREAMING && kind == 0x04) {
                // An uncompressed format descriptor; its GUID starts at offset 5, and only YUY2
                // sets format to its bFormatIndex.
                boolean yuy2 = d[i + 5] == 'Y' && d[i + 6] == 'U' && d[i + 7] == 'Y' && d[i + 8] == '2';
                format = yuy2 ? d[i + 3] & 0xff : 0;
            } else if (type == 0x24 && subclass == VIDEO_STREAMING && kind == 0x05 && format != 0 && frameIndex == 0
                    && le16(d, i + 5) == previewWidth && le16(d, i + 7) == previewHeight) {
                // The first uncompressed frame descriptor under a YUY2 format whose wWidth and
                // wHeight equal the preview size wins, e.g. 640x480.
                frameFormat = format;
                frameIndex = d[i + 3] & 0xff;
            }
        }
        if (frameIndex == 0) {
            return -1;
        }
        if (control != null) {
            c.claimInterface(control, true);
            controlInterface = control.getId();
            byte[] range = new byte[2];
            // wIndex is unitId << 8 | interface number, e.g. unit 2 on interface 0 gives 0x0200;
            // range is reused for both reads.
            if (c.controlTransfer(FROM_INTERFACE, GET_MIN, PU_BRIGHTNESS << 8, unitId << 8 | controlInterface, range, 2, TIMEOUT) == 2) {
                minBrightness = le16s(range);
            }
            if (c.controlTransfer(FROM_INTERFACE, GET_MAX, PU_BRIGHTNESS << 8, unitId << 8 | controlInterface, range, 2, TIMEOUT) == 2) {
                maxBrightness = le16s(range);
            }
        }
        ByteBuffer probe = ByteBuffer.allocate(26).order(ByteOrder.LITTLE_ENDIAN);
        // bmHint: keep the frame interval; 333333 x 100 ns = 30 frames a second.
        probe.putShort(0, (short) 1).put(2, (byte) frameFormat).put(3, (byte) frameIndex).putInt(4, 333333);
        int id = stream.getId();
        // Probe proposes the format, frame and interval; GET_CUR reads the device's adjusted
        // values back into the same 26-byte block, and commit then sends that block unchanged.
        c.controlTransfer(TO_INTERFACE, SET_CUR, VS_PROBE << 8, id, probe.array(), 26, TIMEOUT);
        c.controlTransfer(FROM_INTERFACE, GET_CUR, VS_PROBE << 8, id, probe.array(), 26, TIMEOUT);
        if (c.controlTransfer(TO_INTERFACE, SET_CUR, VS_COMMIT << 8, id, probe.array(), 26, TIMEOUT) < 0) {
            return -1;
        }
        // dwMaxPayloadTransferSize at offset 22 is the largest bulk payload, and read sizes its
        // buffer from it.
        return probe.getInt(22);
    }

    /**
     * Reads payloads until close or loss, strips each header and keeps every whole frame as NV21.
     * A frame ends with the EOF bit; a toggled frame id starts a new one.
     */
    private void read(UsbDeviceConnection c, UsbEndpoint in, int payloadSize) {
        UsbRequest request = new UsbRequest();
        request.initialize(c, in);
        ByteBuffer buffer = ByteBuffer.allocate(payloadSize);
        byte[] p = buffer.array();
        // One YUYV frame takes 2 bytes per pixel, e.g. 640x480 needs 614400 bytes.
        byte[] yuyv = new byte[previewWidth * previewHeight * 2];
        // fid starts at -1, so the first payload always starts a frame.
        int filled = 0, fid = -1;
        while (!closing) {
            buffer.clear();
            // Once the connection is closed, queue fails or requestWait returns something other
            // than this request, which ends the loop.
            if (!request.queue(buffer) || c.requestWait() != request) {
                break;
            }
            int n = buffer.position(), header = p[0] & 0xff, info = p[1];
            // Payload header: byte 0 is its length, and byte 1 holds the frame id in bit 0 and end
            // of frame in bit 1; a payload too short for its own header is dropped.
            if (n < 2 || header < 2 || header > n) {
                continue;
            }
            if ((info & 1) != fid) {
                fid = info & 1;
                filled = 0;
            }
            // Capped at the space left, so an oversized frame cannot overrun yuyv.
            int length = Math.min(n - header, yuyv.length - filled);
            System.arraycopy(p, header, yuyv, filled, length);
            filled += length;
            if ((info & 2) != 0) {
                // A frame that ends short, e.g. after a lost payload, is dropped rather than
                // published.
                if (filled == yuyv.length) {
                    publish(yuyvToNv21(yuyv, previewWidth, previewHeight));
                }
                filled = 0;
            }
        }
        request.close();
    }

    private void publish(byte[] nv21) {
        frame = nv21;
        // Only the first frame after open turns streaming on; a frame that lands during close does
        // not.
        if (!isStreaming() && !closing) {
            log("streaming " + previewWidth + "x" + previewHeight);
            setStreaming(true);
        }
        Surface s = surface;
        if (!nullSurface && s != null && s.isValid()) {
            if (converter == null) {
                converter = new Nv21ToBitmapConverter(context);
            }
            Bitmap bitmap = converter.convert(nv21, previewWidth, previewHeight, null);
            Canvas canvas = s.lockCanvas(null);
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            s.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Maps the level 0..100 onto the processing unit's brightness range.
     */
    private void sendBrightness() {
        UsbDeviceConnection c = connection;
        if (c == null || unitId == 0) {
            return;
        }
        // E.g. with the range -64..64 and level 50: -64 + 128 * 50 / 100 = 0; the two bytes go out
        // little-endian, as UVC expects.
        int value = minBrightness + (maxBrightness - minBrightness) * brightness / 100;
        byte[] data = {(byte) value, (byte) (value >> 8)};
        c.controlTransfer(TO_INTERFACE, SET_CUR, PU_BRIGHTNESS << 8, unitId << 8 | controlInterface, data, 2, TIMEOUT);
    }

    /**
     * YUYV (Y0 U Y1 V per two pixels) to NV21 (Y plane, then V/U of each 2x2 block from its top row).
     */
    static byte[] yuyvToNv21(byte[] yuyv, int width, int height) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int i = 0, y = 0; y < height; y++) {
            // Start of the VU row shared by rows y and y+1, e.g. width 4 and height 2 put it at 8
            // for both rows.
            int vu = width * height + (y / 2) * width;
            // i walks the YUYV input 4 bytes per pixel pair across all rows, so width is expected
            // to be even.
            for (int x = 0; x < width; x += 2, i += 4) {
                nv21[y * width + x] = yuyv[i];
                nv21[y * width + x + 1] = yuyv[i + 2];
                if ((y & 1) == 0) {
                    nv21[vu + x] = yuyv[i + 3];
                    nv21[vu + x + 1] = yuyv[i + 1];
                }
            }
        }
        return nv21;
    }

    private static int le16(byte[] d, int at) {
        return (d[at] & 0xff) | (d[at + 1] & 0xff) << 8;
    }

    private static int le16s(byte[] d) {
        // Sign-extends the 16-bit value, e.g. the bytes C0 FF give -64, since UVC brightness
        // limits are signed.
        return (short) le16(d, 0);
    }

    private void log(String message) {
        logFormat("%s: %s", tag == null ? getClass().getSimpleName() : tag, message);
    }
}
