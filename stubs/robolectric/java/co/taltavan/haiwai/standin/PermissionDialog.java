/*
 * Stand-in for the system's USB permission dialog (the host's part, which Robolectric leaves
 * out: its requestPermission does nothing). As the UsbManager shadow it answers
 * requestPermission later on the main looper, as setGrant says (grant by default): a grant is
 * recorded, then the PendingIntent is sent with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, as the
 * system does.
 * openDevice hands out the connection of a device stand-in that gave an opener (UsbDevices).
 */
package co.taltavan.haiwai.standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.function.Function;

@Implements(UsbManager.class)
public class PermissionDialog extends ShadowUsbManager {

    private static volatile boolean grant = true;

    public static void setGrant(boolean grant) {
        PermissionDialog.grant = grant;
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        // The dialog stays open until the main looper runs its answer.
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean granted = grant;
            if (granted) grantPermission(device);
            Intent answer = new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
            try {
                pi.send(RuntimeEnvironment.getApplication(), 0, answer);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Override
    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        Function<UsbDevice, UsbDeviceConnection> opener = UsbDevices.opener(device);
        return opener != null ? opener.apply(device) : super.openDevice(device);
    }
}
