package com.welrarex.middleware.camera;

import android.content.Context;
import android.hardware.usb.UsbManager;

/**
 * The UVC camera of the AUTO rule: the same device handling as UsbCamera. api and mode name the
 * Android camera API and face, which a USB device does not have.
 */
public class UvcCamera extends UsbCamera {

    public UvcCamera(int pid, int vid, int api, int mode, String tag) {
        super(pid, vid, tag);
    }

    /**
     * Whether any UVC camera is attached.
     */
    public static boolean isAvailable(Context context) {
        return find((UsbManager) context.getSystemService(Context.USB_SERVICE), -1, -1) != null;
    }
}
