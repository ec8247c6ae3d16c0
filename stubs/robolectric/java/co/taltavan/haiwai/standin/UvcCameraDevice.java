/*
 * Stand-in for a USB video class camera (hardware that can't be had here), under Robolectric's
 * USB shadows. It offers uncompressed YUYV at 640x480 and 320x240 on a bulk IN endpoint, answers
 * the stream's probe/commit and its processing unit's brightness control (recording the value it
 * receives), and once committed streams its picture, scaled to the committed size, one image line
 * per payload behind a 12-byte UVC payload header, through writeIncomingData (the UsbRequest path).
 */
package co.taltavan.haiwai.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class UvcCameraDevice {

    private static final int[][] SIZES = {{640, 480}, {320, 240}};
    private static final int UNIT = 2, PROBE = 1, COMMIT = 2, BRIGHTNESS = 2;
    private static final int SET_CUR = 0x01, GET_CUR = 0x81, GET_MIN = 0x82, GET_MAX = 0x83;
    private static final Map<String, UvcCameraDevice> devices = new ConcurrentHashMap<>();

    private final int vid;
    private final int pid;
    private volatile BufferedImage picture;
    /** The picture of the last whole frame sent; sentOfPicture counts its whole frames sent so far. */
    private volatile BufferedImage sentPicture;
    private volatile int sentOfPicture;
    private final AtomicInteger streams = new AtomicInteger();
    private volatile int brightness = 128;

    private UvcCameraDevice(int vid, int pid, File picture) {
        this.vid = vid;
        this.pid = pid;
        this.picture = read(picture);
    }

    /** Plugs in a camera (no permission yet) streaming the picture (any image ImageIO reads). */
    public static void attach(Context context, int vid, int pid, File picture) {
        UvcCameraDevice camera = new UvcCameraDevice(vid, pid, picture);
        devices.put(vid + ":" + pid, camera);
        UsbDevices.attach(context, vid, pid, "Haiwai", "UVC Camera", null, false, Connection::new,
                UsbDevices.usbInterface(0, 14, 1),
                UsbDevices.usbInterface(1, 14, 2, UsbDevices.endpoint(1 | UsbConstants.USB_DIR_IN,
                        UsbConstants.USB_ENDPOINT_XFER_BULK, 512)));
    }

    /**
     * Switches the picture the camera streams from its next frame on; while it streams, returns
     * once two whole frames of it are sent (the second pushes the first through the pipe).
     */
    public static void setPicture(int vid, int pid, File picture) {
        UvcCameraDevice camera = devices.get(vid + ":" + pid);
        BufferedImage image = read(picture);
        camera.picture = image;
        long deadline = System.currentTimeMillis() + 3000;
        // sentPicture is read first: once it is the new picture, the count is of its frames.
        while (camera.streams.get() > 0 && (camera.sentPicture != image || camera.sentOfPicture < 2)
                && System.currentTimeMillis() < deadline) {
            Connection.sleep(10);
        }
    }

    /** The last brightness value the camera's processing unit received (range 0..255). */
    public static int brightness(int vid, int pid) {
        return devices.get(vid + ":" + pid).brightness;
    }

    static BufferedImage read(File picture) {
        try {
            BufferedImage image = ImageIO.read(picture);
            if (image == null) throw new IOException("not an image: " + picture);
            return image;
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The connection the host gets from openDevice: the camera's side of the control pipe. */
    private static final class Connection extends UsbDeviceConnection {
        private final UvcCameraDevice camera;
        private final byte[] probe = new byte[26];
        private volatile boolean open = true;

        Connection(UsbDevice device) {
            super(device);
            camera = devices.get(device.getVendorId() + ":" + device.getProductId());
        }

        @Override
        public byte[] getRawDescriptors() {
            ByteBuffer d = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
            d.put(new byte[] {18, 1, 0, 2, (byte) 0xEF, 2, 1, 64}).putShort((short) camera.vid)
                    .putShort((short) camera.pid).putShort((short) 0x100).put(new byte[] {1, 2, 0, 1});
            int config = d.position();
            d.put(new byte[] {9, 2, 0, 0, 2, 1, 0, (byte) 0x80, 50});
            // Video control interface 0 with its processing unit (brightness control only).
            d.put(new byte[] {9, 4, 0, 0, 0, 14, 1, 0, 0});
            d.put(new byte[] {11, 0x24, 5, UNIT, 1, 0, 0, 2, 1, 0, 0});
            // Video streaming interface 1: bulk IN endpoint, YUY2 format and its frames.
            d.put(new byte[] {9, 4, 1, 0, 1, 14, 2, 0, 0});
            d.put(new byte[] {7, 5, (byte) 0x81, 2, 0, 2, 0});
            d.put(new byte[] {27, 0x24, 4, 1, (byte) SIZES.length, 'Y', 'U', 'Y', '2', 0, 0, 0x10, 0,
                    (byte) 0x80, 0, 0, (byte) 0xAA, 0, 0x38, (byte) 0x9B, 0x71, 16, 1, 0, 0, 0, 0});
            for (int i = 0; i < SIZES.length; i++) {
                int w = SIZES[i][0], h = SIZES[i][1];
                d.put(new byte[] {30, 0x24, 5, (byte) (i + 1), 0}).putShort((short) w).putShort((short) h)
                        .putInt(w * h * 16 * 30).putInt(w * h * 16 * 30).putInt(w * h * 2)
                        .putInt(333333).put((byte) 1).putInt(333333);
            }
            d.putShort(config + 2, (short) (d.position() - config));
            return Arrays.copyOf(d.array(), d.position());
        }

        @Override
        public int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
            int selector = value >> 8, unit = index >> 8;
            ByteBuffer data = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
            if (unit == UNIT && selector == BRIGHTNESS) {
                if (request == SET_CUR) camera.brightness = data.getShort(0);
                else data.putShort(0, (short) (request == GET_MIN ? 0 : request == GET_MAX ? 255 : camera.brightness));
                return length;
            }
            if (unit != 0 || (selector != PROBE && selector != COMMIT)) return -1;
            int frame = buffer[3];
            if (frame < 1 || frame > SIZES.length) return -1;
            int w = SIZES[frame - 1][0], h = SIZES[frame - 1][1];
            if (request == SET_CUR) {
                System.arraycopy(buffer, 0, probe, 0, 26);
                if (selector == COMMIT) {
                    Thread streaming = new Thread(() -> stream(w, h), "UvcCameraDevice");
                    streaming.setDaemon(true);
                    streaming.start();
                }
            } else if (request == GET_CUR) {
                System.arraycopy(probe, 0, buffer, 0, 26);
                data.putInt(18, w * h * 2).putInt(22, 12 + w * 2);
            }
            return length;
        }

        @Override
        public void close() {
            open = false;
            super.close();
        }

        /** One frame each 33 ms while open; the frame id toggles and the last line carries EOF. */
        private void stream(int w, int h) {
            camera.streams.incrementAndGet();
            BufferedImage shown = null;
            byte[] yuyv = null;
            for (int fid = 0, pts = 0, sent = 0; open; fid ^= 1, pts += 333333) {
                if (shown != camera.picture) {
                    shown = camera.picture;
                    yuyv = yuyv(shown, w, h);
                    sent = 0;
                }
                for (int row = 0; row < h && open; row++) {
                    ByteBuffer payload = ByteBuffer.allocate(12 + w * 2).order(ByteOrder.LITTLE_ENDIAN);
                    payload.put((byte) 12).put((byte) (0x80 | 0x08 | 0x04 | fid | (row == h - 1 ? 2 : 0)))
                            .putInt(pts).putInt(pts).putShort((short) 0).put(yuyv, row * w * 2, w * 2);
                    send(payload.array());
                }
                if (open) {
                    camera.sentOfPicture = ++sent;
                    camera.sentPicture = shown;
                }
                sleep(33);
            }
            camera.streams.decrementAndGet();
        }

        private void send(byte[] payload) {
            while (open) {
                try {
                    shadowOf(this).writeIncomingData(payload);
                    return;
                } catch (IllegalStateException noRequestYet) {
                    sleep(5);
                }
            }
        }

        private static void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The picture scaled to w x h as YUYV (BT.601, video range). */
    private static byte[] yuyv(BufferedImage picture, int w, int h) {
        BufferedImage scaled = scale(picture, w, h);
        byte[] out = new byte[w * h * 2];
        for (int y = 0, i = 0; y < h; y++) {
            for (int x = 0; x < w; x += 2, i += 4) {
                int a = scaled.getRGB(x, y), b = scaled.getRGB(x + 1, y), ab = mean(a, b);
                out[i] = luma(a);
                out[i + 1] = chromaU(ab);
                out[i + 2] = luma(b);
                out[i + 3] = chromaV(ab);
            }
        }
        return out;
    }

    static BufferedImage scale(BufferedImage picture, int w, int h) {
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(picture, 0, 0, w, h, null);
        g.dispose();
        return scaled;
    }

    static byte luma(int rgb) {
        return (byte) (((66 * (rgb >> 16 & 0xff) + 129 * (rgb >> 8 & 0xff) + 25 * (rgb & 0xff) + 128) >> 8) + 16);
    }

    /** The mean of two pixels. */
    static int mean(int a, int b) {
        return ((a >> 16 & 0xff) + (b >> 16 & 0xff)) / 2 << 16 | ((a >> 8 & 0xff) + (b >> 8 & 0xff)) / 2 << 8
                | ((a & 0xff) + (b & 0xff)) / 2;
    }

    static byte chromaU(int rgb) {
        return (byte) (((-38 * (rgb >> 16 & 0xff) - 74 * (rgb >> 8 & 0xff) + 112 * (rgb & 0xff) + 128) >> 8) + 128);
    }

    static byte chromaV(int rgb) {
        return (byte) (((112 * (rgb >> 16 & 0xff) - 94 * (rgb >> 8 & 0xff) - 18 * (rgb & 0xff) + 128) >> 8) + 128);
    }
}
