package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * NV21 frames to ARGB_8888 bitmaps (BT.601, video range), in plain Java.
 */
public class Nv21ToBitmapConverter {

    /**
     * The context is not needed by the plain Java conversion.
     */
    public Nv21ToBitmapConverter(Context context) {
    }

    /**
     * @param reuse written into and returned when given; it must be mutable and of the frame's size
     * @return the bitmap, or null when there is no whole frame or reuse does not fit
     */
    public Bitmap convert(byte[] nv21, int width, int height, Bitmap reuse) {
        if (nv21 == null || width <= 0 || height <= 0 || nv21.length < width * height * 3 / 2) {
            return null;
        }
        if (reuse != null && (reuse.getWidth() != width || reuse.getHeight() != height || !reuse.isMutable())) {
            return null;
        }
        int[] argb = new int[width * height];
        for (int y = 0, i = 0; y < height; y++) {
            int vu = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++, i++) {
                int l = 1192 * Math.max((nv21[i] & 0xff) - 16, 0);
                int v = (nv21[vu + (x & ~1)] & 0xff) - 128;
                int u = (nv21[vu + (x & ~1) + 1] & 0xff) - 128;
                int r = clamp(l + 1634 * v), g = clamp(l - 833 * v - 400 * u), b = clamp(l + 2066 * u);
                argb[i] = 0xff000000 | (r << 6) & 0xff0000 | (g >> 2) & 0xff00 | (b >> 10) & 0xff;
            }
        }
        if (reuse == null) {
            return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        }
        reuse.setPixels(argb, 0, width, 0, 0, width, height);
        return reuse;
    }

    private static int clamp(int value) {
        return Math.min(Math.max(value, 0), 262143);
    }
}
