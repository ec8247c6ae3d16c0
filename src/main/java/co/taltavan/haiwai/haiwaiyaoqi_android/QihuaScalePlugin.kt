/*
 * Bridges a serial-port weighing scale to Flutter: a method channel takes open, close, zero and
 * tare commands and port listing, while weight readings arrive through EventBus and go to Dart as
 * maps on an event stream. Opening runs on a worker thread that closes any earlier port before
 * creating a new SerialPortUtil. Open, close and command sends share the plugin's monitor, so the
 * port field and isOpen change together. Readings reach Dart only between onListen and onCancel,
 * because both subscribers send through the nullable eventSink. The EventBus registration lasts
 * from attach to detach, and detaching also closes the port.
 */
package co.taltavan.haiwai.haiwaiyaoqi_android

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.qihua.weightsdk.protocal.QihuaProtocal
import com.qihua.weightsdk.protocal.WeightMessage
import com.qihua.weightsdk.protocal.WeightVerAMessage
import com.qihua.weightsdk.util.SerialPortUtil
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class QihuaScalePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    companion object {
        private const val TAG = "QihuaScalePlugin"
        private const val METHOD_CHANNEL = "co.taltavan.haiwai/qihua_scale"
        private const val EVENT_CHANNEL = "co.taltavan.haiwai/qihua_scale_stream"
    }

    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * Null whenever no port is open; open replaces it and close clears it.
     */
    private var serialPortUtil: SerialPortUtil? = null
    private var eventSink: EventChannel.EventSink? = null
    private var isOpen = false

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL)
        methodChannel.setMethodCallHandler(this)
        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL)
        eventChannel.setStreamHandler(this)
        // Without this registration the @Subscribe methods below never receive the SDK's readings,
        // so nothing reaches the stream.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        EventBus.getDefault().unregister(this)
        close()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "open" -> {
                // Each missing argument falls back to a default, so Dart can call open with no
                // arguments at all.
                val port = call.argument<String>("port") ?: "/dev/ttyS3"
                val baudRate = call.argument<Int>("baudRate") ?: 9600
                val protocol = call.argument<Int>("protocol") ?: 0
                open(port, baudRate, protocol, result)
            }
            "close" -> {
                close()
                result.success(true)
            }
            "listPorts" -> {
                val dev = File("/dev")
                // listFiles gives null when /dev can't be listed, which yields an empty list
                // instead of a crash. The sort keys are the path with its trailing digits removed,
                // then the number left after the leading non-digits are removed, so /dev/ttyS2
                // sorts before /dev/ttyS10, and the ttyACM, ttyS and ttyUSB groups come in that
                // order.
                val ports = (dev.listFiles() ?: emptyArray<File>())
                    .filter { it.name.startsWith("ttyS") || it.name.startsWith("ttyUSB") || it.name.startsWith("ttyACM") }
                    .filter { it.canRead() && it.canWrite() }  // 过滤掉没有操作权限的端口
                    .map { it.absolutePath }
                    .sortedWith(compareBy({ it.replace(Regex("\\d+$"), "") }, { Regex("^\\D+").replace(it, "").toIntOrNull() ?: 0 }))
                result.success(ports)
            }
            "zero" -> {
                // The answer only tells whether sendCommand threw; it does not say whether the
                // scale applied the command.
                result.success(sendCommand(QihuaProtocal.getInstance().keyZero))
            }
            "tare" -> {
                result.success(sendCommand(QihuaProtocal.getInstance().keyTare))
            }
            "clearTare" -> {
                result.success(sendCommand(QihuaProtocal.getInstance().keyClearTare))
            }
            "isOpen" -> {
                result.success(isOpen)
            }
            else -> result.notImplemented()
        }
    }

    private fun open(port: String, baudRate: Int, protocol: Int, result: MethodChannel.Result) {
        // The port is opened on a worker thread so a slow open doesn't hold up the platform
        // thread, and the result is answered later.
        Thread {
            // Holds the plugin's lock, as close and commands do, so overlapping calls never swap
            // the port under each other and isOpen stays true to it.
            synchronized(this) {
                try {
                    // Releases any earlier port first; this nested call takes the same monitor,
                    // which the JVM allows reentrantly.
                    close()
                    // 传入 protocol 参数给 SerialPortUtil
                    serialPortUtil = SerialPortUtil(protocol)
                    serialPortUtil!!.openSerialPort(port, baudRate)
                    // Set only after openSerialPort returns without throwing.
                    isOpen = true
                    Log.d(TAG, "串口已打开: $port @ $baudRate, 协议: $protocol")
                    // Flutter results must be answered on the main thread, so the reply is posted
                    // to the main looper.
                    Handler(Looper.getMainLooper()).post {
                        result.success(true)
                    }
                } catch (e: Exception) {
                    // Any exception, including one from the constructor, answers false rather than
                    // a platform error, so Dart must check the boolean.
                    Log.e(TAG, "打开串口失败: ${e.message}")
                    Handler(Looper.getMainLooper()).post {
                        result.success(false)
                    }
                }
            }
        }.start()
    }

    @Synchronized
    private fun close() {
        try {
            // Errors while closing are swallowed so that the two fields below are always reset.
            serialPortUtil?.closeSerialPort()
        } catch (e: Exception) {
            // ignore
        }
        serialPortUtil = null
        isOpen = false
    }

    @Synchronized
    private fun sendCommand(cmd: ByteArray): Boolean {
        return try {
            serialPortUtil?.sendSerialPort(cmd)
            true
        } catch (e: Exception) {
            // A failed send is logged and answers false.
            Log.e(TAG, "发送命令失败: ${e.message}")
            false
        }
    }

    /**
     * 处理 WeightMessage（标准协议）
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWeightMessage(msg: WeightMessage) {
        // The net value arrives as text, and missing or unparsable text becomes 0.0. The sign
        // travels separately, so net "12.50" with netSign "-" gives weight 12.5 and sign "-".
        val weight = msg.net?.toDoubleOrNull() ?: 0.0
        val sign = msg.netSign ?: "+"
        val unit = msg.unit ?: "kg"
        // Any flag other than the exact letter, including null, gives false.
        val stable = msg.stabFlag == "S"
        val zero = msg.zeroFlag == "Z"
        val netFlag = msg.netFlag ?: "G"

        val map = mapOf(
            "weight" to weight,
            "sign" to sign,
            "unit" to unit,
            "stable" to stable,
            "zero" to zero,
            "netFlag" to netFlag,
            "protocol" to "standard"
        )
        // ThreadMode.MAIN delivers this on the main thread, as the sink requires; with no listener
        // the reading is dropped.
        eventSink?.success(map)
    }

    /**
     * 处理 WeightVerAMessage（verA 协议），额外带有皮重及其符号
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWeightVerAMessage(msg: WeightVerAMessage) {
        val weight = msg.net?.toDoubleOrNull() ?: 0.0
        val sign = msg.netSign ?: "+"
        // Tare is parsed the same way as net, with its sign kept apart in tareSign.
        val tare = msg.tare?.toDoubleOrNull() ?: 0.0
        val tareSign = msg.tareSign ?: "+"
        val unit = msg.unit ?: "kg"
        val stable = msg.stabFlag == "S"
        val zero = msg.zeroFlag == "Z"
        val netFlag = msg.netFlag ?: "G"

        val map = mapOf(
            "weight" to weight,
            "sign" to sign,
            "tare" to tare,
            "tareSign" to tareSign,
            "unit" to unit,
            "stable" to stable,
            "zero" to zero,
            "netFlag" to netFlag,
            "protocol" to "verA"
        )
        // The "protocol" entry tells Dart which of the two map shapes it received.
        eventSink?.success(map)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // Only one sink is held at a time, and a new listen replaces the previous one.
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }
}
