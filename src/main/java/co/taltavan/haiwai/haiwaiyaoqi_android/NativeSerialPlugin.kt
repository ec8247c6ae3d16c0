/*
 * Lets Dart list, open, close and write serial device files, and streams the bytes each port
 * receives back to Dart. Open runs on its own thread and enters the synchronized openPort. That
 * call closes any earlier handle for the path, creates the port, starts a daemon reader and
 * records both in ports under the path. Writes and closes look up that entry. Received chunks are
 * posted to the main looper and reach Dart only while a stream listener holds the sink; otherwise
 * they are dropped.
 */
package co.taltavan.haiwai.haiwaiyaoqi_android

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.wits.serialport.SerialPort
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Wits SerialPort 原生插件（com.wits.serialport）。
 * MethodChannel co.taltavan.haiwai/native_serial（list/open/close/write）；
 * EventChannel 流式回传各端口 RX（{path, data}）。读线程在后台，回主线程送 Dart。
 */
class NativeSerialPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    companion object { private const val TAG = "NativeSerialPlugin" }

    private lateinit var channel: MethodChannel
    private lateinit var events: EventChannel
    /**
     * Set by onListen and cleared by onCancel. While it is null, received data is discarded.
     */
    private var sink: EventChannel.EventSink? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keyed by device path. It is concurrent because opens insert from background threads while
     * writes and closes on the main thread read and remove entries.
     */
    private val ports = ConcurrentHashMap<String, Opened>()

    private class Opened(val port: SerialPort, val reader: Thread)

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "co.taltavan.haiwai/native_serial")
        channel.setMethodCallHandler(this)
        events = EventChannel(binding.binaryMessenger, "co.taltavan.haiwai/native_serial_stream")
        events.setStreamHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        events.setStreamHandler(null)
        // Copies the keys first, because closePort removes entries while the loop runs.
        for (p in ports.keys.toList()) closePort(p)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) { sink = events }
    override fun onCancel(arguments: Any?) { sink = null }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "list" -> result.success(listPorts())
            "open" -> {
                val path = call.argument<String>("path")
                // A missing path answers false rather than an error.
                if (path == null) { result.success(false); return }
                val baud = call.argument<Int>("baudRate") ?: 9600
                // 异步开端口，避免阻塞主线程；结果回主线程返回
                Thread { val ok = openPort(path, baud); main.post { result.success(ok) } }.start()
            }
            "close" -> { call.argument<String>("path")?.let { closePort(it) }; result.success(true) }
            "write" -> {
                val path = call.argument<String>("path")
                val bytes = call.argument<ByteArray>("data")
                // Only paths opened through this plugin can be written. An unknown path or missing
                // data answers false.
                val p = path?.let { ports[it] }
                if (p == null || bytes == null) { result.success(false); return }
                try {
                    p.port.outputStream.write(bytes)
                    p.port.outputStream.flush()
                    result.success(true)
                } catch (e: Exception) {
                    Log.e(TAG, "写入失败 $path: ${e.message}")
                    result.success(false)
                }
            }
            else -> result.notImplemented()
        }
    }

    /** 枚举可读写的串口：ttyS* / ttyUSB* / ttyACM*，按名中数字排序 */
    private fun listPorts(): List<String> {
        // If /dev cannot be listed, listFiles gives null and the result is an empty list.
        val devs = File("/dev").listFiles()
            ?.filter { (it.name.startsWith("ttyS") || it.name.startsWith("ttyUSB") || it.name.startsWith("ttyACM")) && it.canRead() && it.canWrite() }
            ?: emptyList()
        // The sort key is every digit in the full path. For ttyS10, ttyUSB1 and ttyS2 the keys are
        // 10, 1 and 2, giving ttyUSB1, ttyS2, ttyS10. ttyS0 and ttyUSB0 both get key 0 and keep
        // their listing order.
        return devs.map { it.absolutePath }.sortedBy { it.replace("\\D".toRegex(), "").toIntOrNull() ?: 0 }
    }

    @Synchronized
    private fun openPort(path: String, baud: Int): Boolean {
        // Reopening a path first stops its old reader and port, so each path has at most one
        // entry.
        closePort(path)
        return try {
            val port = SerialPort(File(path), baud, 0)
            val reader = Thread {
                val buf = ByteArray(512)
                val ins = port.inputStream
                // The loop ends on the interrupt flag, on end of stream (n < 0) or on a read
                // exception. A read of 0 just loops again.
                while (!Thread.currentThread().isInterrupted) {
                    try {
                        val n = ins.read(buf)
                        if (n > 0) {
                            // The data is copied because buf is overwritten by the next read
                            // before the posted block runs.
                            val data = buf.copyOf(n)
                            main.post { sink?.success(mapOf("path" to path, "data" to data)) }
                        } else if (n < 0) break
                    } catch (e: Exception) { break }
                }
            }.apply { isDaemon = true; start() }
            // The entry is stored only after the port and reader exist. If the constructor throws,
            // nothing is stored and false is returned.
            ports[path] = Opened(port, reader)
            Log.i(TAG, "串口已打开 $path @ $baud")
            true
        } catch (e: Exception) {
            Log.e(TAG, "串口打开失败 $path: ${e.message}")
            false
        }
    }

    private fun closePort(path: String) {
        // An unknown path makes remove return null, so closing it does nothing. Errors from
        // interrupting or closing are ignored.
        ports.remove(path)?.let {
            try { it.reader.interrupt() } catch (_: Exception) {}
            try { it.port.close() } catch (_: Exception) {}
        }
    }
}
