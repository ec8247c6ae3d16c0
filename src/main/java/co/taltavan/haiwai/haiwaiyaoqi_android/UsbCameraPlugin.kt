/*
 * Reports attached USB video-class devices to Flutter through a single "enumerateCameras" method.
 * The companion functions filter UsbManager's device list by interface class, sort it by device
 * path, and turn each device into a map with its list position, a display name and hex vendor and
 * product IDs.
 */
package co.taltavan.haiwai.haiwaiyaoqi_android

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class UsbCameraPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private lateinit var channel: MethodChannel
    private lateinit var usbManager: UsbManager

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        usbManager = binding.applicationContext.getSystemService(Context.USB_SERVICE) as UsbManager
        channel = MethodChannel(binding.binaryMessenger, "com.haiwaiyaoqi/camera")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "enumerateCameras" -> {
                // Each call rereads the device list, so the index values match the current
                // attachments and can shift when a camera is plugged in or removed.
                result.success(listUsbCameras(usbManager))
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        /** UVC 设备：任一接口的接口类为 14（Video）。 */
        fun isUvcCamera(d: UsbDevice): Boolean {
            // A device counts if any single interface is video class, so composite devices that
            // also carry other interfaces qualify.
            for (i in 0 until d.interfaceCount) {
                if (d.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_VIDEO) return true
            }
            return false
        }

        /** UVC camera list using Android native API, sorted by device name. */
        fun usbCameras(usbManager: UsbManager): List<UsbDevice> =
            usbManager.deviceList.values
                .filter { isUvcCamera(it) }
                .sortedBy { it.deviceName }

        fun listUsbCameras(usbManager: UsbManager): List<Map<String, Any>> =
            usbCameras(usbManager).mapIndexed { i, d ->
                var name = listOfNotNull(d.manufacturerName, d.productName).joinToString(" ")
                // listOfNotNull drops a null name part so a lone name gets no stray space. When
                // both parts are missing or blank, the label falls back to the vid:pid pair.
                if (name.isBlank()) name = "USB摄像头 ${d.vendorId.hex4()}:${d.productId.hex4()}"
                mapOf(
                    "index" to i,
                    "friendlyName" to name,
                    "devicePath" to d.deviceName,
                    "vid" to d.vendorId.hex4(),
                    "pid" to d.productId.hex4(),
                )
            }

        /**
         * Lowercase and zero-padded to four digits, so 255 becomes "00ff"; values above 0xffff
         * print more digits.
         */
        private fun Int.hex4(): String = "%04x".format(this)
    }
}
