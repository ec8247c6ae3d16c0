/*
 * Wraps an Android Bitmap as ImageData by copying its raw pixel bytes once in the constructor and
 * picking a channel count from the bitmap's config. A null or recycled bitmap only logs, which
 * leaves data null, the size 0 and the type 0. The static getBitmapPixels is a separate route that
 * unpacks ARGB ints into four bytes per pixel, independent of any instance.
 */
package com.welrarex.middleware.image;

import android.graphics.Bitmap;

import com.welrarex.middleware.core.LogcatManager;

import java.nio.ByteBuffer;

public class BitmapImageData implements ImageData {

    private byte[] data;
    private int dataType;
    private int w;
    private int h;

    public BitmapImageData(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            w = bitmap.getWidth();
            h = bitmap.getHeight();

            //Bitmap转byte[]
            ByteBuffer buf = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(buf);
            data = buf.array();

            Bitmap.Config bitmapConfig = bitmap.getConfig();
            switch (bitmapConfig) {
                // RGB_565 and ARGB_4444 store 2 bytes per pixel, hence 2 channels.
                case RGB_565:
                case ARGB_4444:
                    dataType = DataType_8UC2;
                    break;
                case ARGB_8888:
                    dataType = DataType_8UC4;
                    break;
                // ALPHA_8 stores 1 byte per pixel.
                case ALPHA_8:
                    dataType = DataType_8UC1;
                    break;
                default:
                    dataType = DataType_8UC3;
                    break;
            }
        } else {
            LogcatManager.printLogcat("无效bitmap");
        }
    }

    public static byte[] getBitmapPixels(Bitmap image) {
        int w = image.getWidth(), h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);

        // Get the number of bytes that the image is allocated when it is converted to byte array
        byte[] byteArray = new byte[pixels.length * 4];

        // Each int pixel holds four ARGB bytes
        for (int i = 0; i < pixels.length; i++) {
            // The shifts keep the byte order A, R, G, B, so the pixel 0xFF102030 becomes FF, 10,
            // 20, 30.
            byteArray[i * 4 + 0] = (byte) ((pixels[i] >> 24) & 0xff);  // Alpha
            byteArray[i * 4 + 1] = (byte) ((pixels[i] >> 16) & 0xff);  // Red
            byteArray[i * 4 + 2] = (byte) ((pixels[i] >> 8) & 0xff);  // Green
            byteArray[i * 4 + 3] = (byte) ((pixels[i]) & 0xff);  // Blue
        }
        return byteArray;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public int getDataType() {
        return dataType;
    }

    @Override
    public int getColorType() {
        // Fixed value, whatever the bitmap config.
        return ColorConversionCodes.COLOR_RGB2BGR;
    }

    @Override
    public int getWidth() {
        return w;
    }

    @Override
    public int getHeight() {
        return h;
    }

    @Override
    public void release() {
        // Only the byte array is dropped; width, height and type keep their values.
        data = null;
    }
}
