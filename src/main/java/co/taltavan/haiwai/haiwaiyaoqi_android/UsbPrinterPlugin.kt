/*
 * Exposes attached USB printers to Flutter over a method channel. "list" reports each device that
 * has a printer-class interface, and "print" finds one device by vid, pid and serial, obtains
 * permission, then streams bytes to its bulk OUT endpoint. Permission replies arrive
 * asynchronously: withPermission stores a callback in pendingPermission under the device name, and
 * the receiver removes and invokes it. Writes run on one worker thread and their results are
 * posted to the main looper. onAttachedToEngine must run first because it sets the lateinit
 * context, manager and channel.
 */
package co.taltavan.haiwai.haiwaiyaoqi_android

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class UsbPrinterPlugin : FlutterPlugin, MethodCallHandler {
    companion object {
        private const val TAG = "UsbPrinterPlugin"
        private const val CHANNEL = "co.taltavan.haiwai/usb_printer"
        private const val ACTION_PERMISSION = "co.taltavan.haiwai.USB_PRINTER_PERMISSION"
        /**
         * Largest slice handed to one bulkTransfer; for example, a 40000-byte job goes out as
         * 16384, 16384 and 7232 bytes when every transfer sends its full length.
         */
        private const val CHUNK = 16 * 1024
    }

    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private lateinit var usbManager: UsbManager
    /**
     * A single worker thread means print jobs run one after another in submission order, so two
     * writes never overlap.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds at most one callback per deviceName; repeat requests for the same device are merged
     * into it.
     */
    private val pendingPermission = ConcurrentHashMap<String, (Boolean) -> Unit>()

    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action != ACTION_PERMISSION) return
            val device: UsbDevice? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                else
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            // The callback is removed before it is invoked, so each reply answers it once and a
            // later request for the same device starts fresh.
            device?.let { pendingPermission.remove(it.deviceName)?.invoke(granted) }
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
        val filter = IntentFilter(ACTION_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(permissionReceiver, filter)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Print jobs already queued still run; the worker thread ends after them.
        io.shutdown()
        // Unregistering throws if the receiver is not registered; that case is ignored.
        try { context.unregisterReceiver(permissionReceiver) } catch (_: Exception) {}
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "list" -> result.success(listPrinters())
            "print" -> {
                val vid = call.argument<String>("vid")
                val pid = call.argument<String>("pid")
                val serial = call.argument<String>("serial")
                val data = call.argument<ByteArray>("data")
                // Missing arguments are answered with false rather than with an error.
                if (vid.isNullOrEmpty() || pid.isNullOrEmpty() || data == null) {
                    result.success(false); return
                }
                val dev = findDevice(vid, pid, serial)
                if (dev == null) {
                    Log.w(TAG, "未找到USB打印机 $vid:$pid")
                    result.success(false); return
                }
                withPermission(dev) { granted ->
                    if (!granted) { main.post { result.success(false) }; return@withPermission }
                    io.execute {
                        // write can block for up to 5 seconds per chunk, so it runs on the worker
                        // thread and not on main.
                        val ok = write(dev, data)
                        main.post { result.success(ok) }
                    }
                }
            }
            else -> result.notImplemented()
        }
    }

    /** 设备身份统一用小写 4 位 hex，打印匹配基于它 */
    private fun hex4(v: Int): String = String.format("%04x", v)

    /**
     * Returns the first interface whose class is printer, or null if there is none. Both listing
     * and writing use it, so a listed printer is written through the same interface.
     */
    private fun printerInterface(d: UsbDevice): UsbInterface? {
        for (i in 0 until d.interfaceCount) {
            val ui = d.getInterface(i)
            if (ui.interfaceClass == UsbConstants.USB_CLASS_PRINTER) return ui
        }
        return null
    }

    private fun listPrinters(): List<Map<String, Any?>> {
        return usbManager.deviceList.values
            .filter { printerInterface(it) != null }
            .map { d ->
                val name = listOfNotNull(d.manufacturerName, d.productName)
                    .joinToString(" ").ifBlank { "USB打印机 ${hex4(d.vendorId)}:${hex4(d.productId)}" }
                // Reading the serial can throw SecurityException before permission is granted, so
                // it is reported as null.
                val serial = try { d.serialNumber } catch (e: SecurityException) { null }
                mapOf(
                    "name" to name,
                    "vid" to hex4(d.vendorId),
                    "pid" to hex4(d.productId),
                    "deviceName" to d.deviceName,
                    "serial" to serial,
                    "hasPermission" to usbManager.hasPermission(d)
                )
            }
    }

    /** 同型号多台时用序列号区分；序列号缺失时退化为取首台 */
    private fun findDevice(vid: String, pid: String, serial: String?): UsbDevice? {
        // vid and pid are parsed as hex; text that does not parse means no device, and "print"
        // answers false.
        val v = vid.toIntOrNull(16) ?: return null
        val p = pid.toIntOrNull(16) ?: return null
        val candidates = usbManager.deviceList.values.filter { it.vendorId == v && it.productId == p }
        // The serial is consulted only when several devices share the ids. If none has a matching
        // serial, the first candidate is still returned.
        if (candidates.size > 1 && !serial.isNullOrEmpty()) {
            candidates.firstOrNull {
                val s = try { it.serialNumber } catch (e: SecurityException) { null }
                s == serial
            }?.let { return it }
        }
        return candidates.firstOrNull()
    }

    private fun withPermission(device: UsbDevice, cb: (Boolean) -> Unit) {
        // With permission already held, the callback runs synchronously on the caller's thread.
        if (usbManager.hasPermission(device)) { cb(true); return }
        // Keyed by deviceName so the receiver can match the broadcast's EXTRA_DEVICE back to this
        // callback. A call while another waits for the same device joins it, so both are answered.
        pendingPermission.merge(device.deviceName, cb) { first, next ->
            { granted -> first(granted); next(granted) }
        }
        var flags = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Intent 已用 setPackage 限定为本包
            flags = flags or PendingIntent.FLAG_MUTABLE
        }
        val i = Intent(ACTION_PERMISSION).setPackage(context.packageName)
        // Using deviceId as the request code gives each device its own PendingIntent.
        val pi = PendingIntent.getBroadcast(context, device.deviceId, i, flags)
        usbManager.requestPermission(device, pi)
    }

    private fun write(device: UsbDevice, data: ByteArray): Boolean {
        val ui = printerInterface(device) ?: return false
        var outEp: UsbEndpoint? = null
        // Takes the first bulk OUT endpoint; interrupt and IN endpoints are skipped.
        for (i in 0 until ui.endpointCount) {
            val ep = ui.getEndpoint(i)
            if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                ep.direction == UsbConstants.USB_DIR_OUT) { outEp = ep; break }
        }
        if (outEp == null) { Log.w(TAG, "无 bulk OUT 端点"); return false }
        val conn = usbManager.openDevice(device) ?: return false
        return try {
            // force=true detaches any kernel driver bound to the interface. An early return here
            // still reaches the finally block that closes the connection.
            if (!conn.claimInterface(ui, true)) { Log.w(TAG, "claimInterface 失败"); return false }
            var sent = 0
            while (sent < data.size) {
                val n = minOf(CHUNK, data.size - sent)
                // 5000 is the per-chunk timeout in milliseconds, and the offset lets the same
                // array be sent without copying slices.
                val r = conn.bulkTransfer(outEp, data, sent, n, 5000)
                // A result of zero or a negative value aborts the job. Otherwise sent advances by
                // the bytes actually accepted, so a partial transfer is resumed at that point.
                if (r <= 0) { Log.w(TAG, "bulkTransfer 失败 offset=$sent"); return false }
                sent += r
            }
            // The interface is released only after a fully sent job; on failure paths only close
            // runs.
            conn.releaseInterface(ui)
            true
        } catch (e: Exception) {
            Log.e(TAG, "USB打印异常: ${e.message}"); false
        } finally {
            conn.close()
        }
    }
}
