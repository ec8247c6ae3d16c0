/*
 * Opens a USB UVC camera through the middleware CameraManager, selected by vendor and product id,
 * and serves Flutter method-channel calls to open, close, snapshot and query it. The open, close
 * and snapshot calls run on one worker thread and post their reply back to the main looper, so
 * they are handled one at a time in arrival order. Opening enumerates USB cameras, waits
 * synchronously for the user's permission decision, writes the chosen VID/PID into
 * PreferenceConfig, then polls until a frame can actually be captured. A snapshot is taken as a
 * bitmap, optionally scaled down, and returned as JPEG bytes or null.
 */
package co.taltavan.haiwai.haiwaiyaoqi_android

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.welrarex.middleware.Middleware
import com.welrarex.middleware.base.PreferenceConfig
import com.welrarex.middleware.camera.CameraManager
import com.welrarex.middleware.camera.ICamera
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * **USB 摄像头打开入口 — 独立模式**。
 *
 * 直接用 SDK 的 [CameraManager.open] 按 VID/PID 打开 USB 摄像头，并通过 MethodChannel
 * 提供 open / close / snapshot / info 接口。
 */
class UvcFramePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private lateinit var channel: MethodChannel
    private lateinit var ctx: Context
    private val main = Handler(Looper.getMainLooper())
    /**
     * Single worker thread: an open can block for up to 15 s waiting for permission plus 8 s of
     * polling, and any later open, close or snapshot queues behind it.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Read and written only on the io thread; it is set even when both init attempts fail, so
     * initialisation is attempted just once per plugin instance.
     */
    private var prefInited = false

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        ctx = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "co.taltavan.haiwai/uvc_frame")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // 不关相机
        // The worker thread ends after its queued jobs.
        io.shutdown()
    }

    private fun cm(): CameraManager = CameraManager.getInstance()

    /** SDK 中间件报告的相机是否已打开。 */
    private fun sdkCameraOpen(): Boolean =
        try { Middleware.getInstance()?.isCameraOpen ?: false } catch (_: Throwable) { false }

    /** [CameraManager] 报告的相机真实打开状态。 */
    private val isOpen: Boolean get() = try { cm().isOpen } catch (_: Throwable) { false }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // --- 打开 USB 摄像头
            "open" -> {
                // The index is clamped inside open, so an out-of-range value selects the nearest
                // camera instead of failing.
                val index = call.argument<Int>("index") ?: 0
                val w = call.argument<Int>("width") ?: 640
                val h = call.argument<Int>("height") ?: 480
                // The blocking work stays off the main thread, while the reply is posted back
                // because Flutter expects Result to be called on the platform thread.
                io.execute {
                    val ok = open(index, w, h)
                    main.post { result.success(ok) }
                }
            }
            "close" -> io.execute { try { cm().close() } catch (_: Throwable) {}; main.post { result.success(true) } }

            // --- 帧抓取
            "snapshot" -> {
                // A maxWidth of 0 or below disables scaling, and 85 is the default JPEG quality.
                val maxWidth = call.argument<Int>("maxWidth") ?: 0
                val quality = call.argument<Int>("quality") ?: 85
                io.execute {
                    val bytes = snapshot(maxWidth, quality)
                    main.post { result.success(bytes) }
                }
            }

            "info" -> {
                // Info is answered directly on the calling thread rather than queued, so it can
                // report state while an open is still in progress on the worker.
                val camera: ICamera? = try { cm().camera } catch (_: Throwable) { null }
                result.success(
                    mapOf(
                        // info 报告真实打开状态（[CameraManager.isOpen]）。
                        "open" to isOpen,
                        "width" to (camera?.previewWidth ?: 0),
                        "height" to (camera?.previewHeight ?: 0)
                    )
                )
            }
            else -> result.notImplemented()
        }
    }

    // ---------------------------------------------------------------------------------

    private fun open(index: Int, w: Int, h: Int): Boolean {
        return try {
            // 幂等：已打开就直接返回，不重复 open。
            if (isOpen) return true

            if (!prefInited) {
                try { PreferenceConfig.init(ctx, null) } catch (t: Throwable) {
                    // 默认路径初始化失败时改用应用私有目录下的 mmkv
                    Log.w(TAG, "PreferenceConfig.init(null): ${t.message}，改用应用目录")
                    try { PreferenceConfig.init(ctx, ctx.filesDir.absolutePath + "/mmkv") } catch (t2: Throwable) {
                        Log.w(TAG, "PreferenceConfig.init: ${t2.message}")
                    }
                }
                // Marked done regardless of outcome, because both failures above are only logged.
                prefInited = true
            }
            // 直接用 Android USB API 枚举 UVC 摄像头
            val um = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
            val cams = UsbCameraPlugin.usbCameras(um)
            if (cams.isEmpty()) { Log.w(TAG, "未检测到USB摄像头"); return false }
            // With two cameras, index 5 becomes 1 and index -1 becomes 0.
            val dev = cams[index.coerceIn(0, cams.size - 1)]
            // 未授权时先申请权限，失败则直接返回
            if (!um.hasPermission(dev)) {
                Log.i(TAG, "申请USB摄像头权限: ${dev.productName}")
                // Blocks this worker thread until the broadcast arrives or the 15 s wait expires.
                if (!requestUsbPermission(um, dev)) {
                    Log.w(TAG, "USB摄像头未授权: ${dev.productName}")
                    return false
                }
            }
            // 先把选中设备的 VID/PID 写入 PreferenceConfig
            try {
                // The VID/PID are stored before the open call, and a failure to store them does
                // not stop the open.
                PreferenceConfig.encode("CAMERA_VID", dev.vendorId)
                PreferenceConfig.encode("CAMERA_PID", dev.productId)
            } catch (_: Throwable) {}
            // 按 USB 规则选择相机
            cm().setRule(CameraManager.SelectionRule.USB)
            try { cm().setBrightness(50) } catch (_: Throwable) {}
            Log.i(TAG, "打开 ${dev.productName} VID=${dev.vendorId} PID=${dev.productId} perm=${um.hasPermission(dev)}")
            // 打开后轮询，直到能抓到帧才算成功，最多等 8s
            cm().open(ctx, dev.vendorId, dev.productId, 0)
            // Polling every 150 ms gives roughly 53 checks within 8 s, and success needs both an
            // open camera and a non-null frame.
            val deadline = System.currentTimeMillis() + 8000L
            while (System.currentTimeMillis() < deadline) {
                if ((try { cm().isOpen } catch (_: Throwable) { false }) &&
                    (try { cm().snapshot() != null } catch (_: Throwable) { false })
                ) {
                    val camera: ICamera? = try { cm().camera } catch (_: Throwable) { null }
                    Log.i(TAG, "✅ USB摄像头已打开(独立模式，未启动OSAI服务): ${dev.productName} ${camera?.previewWidth}x${camera?.previewHeight}")
                    return true
                }
                Thread.sleep(150)
            }
            // 超时：记录状态并关闭相机
            Log.w(TAG, "USB摄像头打开超时: ${dev.productName} isOpen=${try { cm().isOpen } catch (_: Throwable) { false }}")
            // Closing on timeout prevents the next open from seeing a half-opened camera and
            // returning true at the isOpen check.
            try { cm().close() } catch (_: Throwable) {}
            false
        } catch (t: Throwable) {
            // Any exception, including one from setRule or open, is turned into a plain false
            // result.
            Log.e(TAG, "打开USB摄像头失败: ${t.message}", t)
            false
        }
    }

    /**
     * 同步申请 USB 摄像头权限（广播回调 + 闭锁，最多等 15s）。
     * 用户拒绝或超时且仍无权限时返回 false。
     */
    private fun requestUsbPermission(um: UsbManager, dev: UsbDevice): Boolean {
        val latch = CountDownLatch(1)
        // The receiver writes this on the main thread, and the latch countDown/await pair makes
        // that write visible to the waiting io thread.
        var granted = false
        val action = "co.taltavan.haiwai.UVC_USB_PERMISSION"
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) {
                if (i?.action == action) {
                    granted = i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    latch.countDown()
                }
            }
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                ctx.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
            else ctx.registerReceiver(receiver, IntentFilter(action))
            // On Android S and later the PendingIntent must be mutable so the system can add
            // EXTRA_PERMISSION_GRANTED to the broadcast.
            val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            um.requestPermission(dev, PendingIntent.getBroadcast(ctx, 0, Intent(action)
                // 限定本应用包名
                .setPackage(ctx.packageName), mutable))
            // The timeout result is ignored, and the final hasPermission check below decides the
            // outcome.
            latch.await(15, TimeUnit.SECONDS)
        } catch (t: Throwable) { Log.w(TAG, "requestPermission: ${t.message}") }
        finally { try { ctx.unregisterReceiver(receiver) } catch (_: Throwable) {} }
        // 广播未到时再查一次 hasPermission
        return granted || um.hasPermission(dev)
    }

    /**
     * 抓一帧，按需缩放到 maxWidth 后编码为 JPEG；相机未打开或无帧时返回 null。
     */
    private fun snapshot(maxWidth: Int, quality: Int): ByteArray? {
        return try {
            if (!cm().isOpen) return null
            var bmp: Bitmap = cm().snapshot() ?: return null
            // Scales only when 1 ≤ maxWidth < width, keeping the aspect ratio; for example
            // 1280x720 with maxWidth 640 gives h = 720*640/1280 = 360, and the multiplication is
            // done as Long to avoid Int overflow.
            if (maxWidth in 1 until bmp.width) {
                val h = (bmp.height.toLong() * maxWidth / bmp.width).toInt()
                bmp = Bitmap.createScaledBitmap(bmp, maxWidth, h, true)
            }
            val out = ByteArrayOutputStream()
            // The quality value is passed through unchecked, and Bitmap.compress accepts 0–100.
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
            out.toByteArray()
        } catch (t: Throwable) { Log.w(TAG, "snapshot: ${t.message}"); null }
    }

    /**
     * Log tag shared by every message in this class.
     */
    companion object { private const val TAG = "UvcFramePlugin" }
}
