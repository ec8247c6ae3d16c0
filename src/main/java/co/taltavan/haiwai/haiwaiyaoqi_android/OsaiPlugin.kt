/*
 * Bridges a Flutter MethodChannel to the Middleware recognition SDK singleton, so that Dart can
 * drive recognition, feature learning, activation, the server, cameras and model upgrades.
 * onMethodCall routes each method name to a private handler. Each handler calls
 * Middleware.getInstance() and answers through the Result, usually with a default value (false,
 * empty, 0, -3) instead of an error. initialize must run first: it builds the SDK config, and the
 * event callbacks it registers forward SDK events back to Dart through channel.invokeMethod on the
 * UI thread of the Activity captured through ActivityAware. Snapshots are encoded on a single
 * background executor and answered from the main looper.
 */
package co.taltavan.haiwai.haiwaiyaoqi_android

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.welrarex.middleware.Middleware
import com.welrarex.middleware.callback.MiddlewareEventCallback
import com.welrarex.middleware.camera.CameraManager
import com.welrarex.middlewareInterface.bean.Product
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Acts as the plugin entry point, the channel handler and the Activity listener at once, so the
 * channel, the current Activity and the snapshot executor are shared state across every handler
 * and SDK callback.
 */
class OsaiPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    companion object {
        private const val TAG = "OsaiPlugin"
        /**
         * Must equal the name the Dart side uses for its MethodChannel, or calls never reach this
         * handler.
         */
        private const val CHANNEL = "co.taltavan.haiwai/osai"
    }

    /**
     * Assigned in onAttachedToEngine. Any handler or SDK callback that runs before then throws
     * UninitializedPropertyAccessException instead of sending.
     */
    lateinit var channel: MethodChannel
    /**
     * Is null between an Activity detach and the next attach. initialize and activate refuse to
     * run while it is null, and setUsbCamera replies false.
     */
    private var activity: Activity? = null
    /**
     * Becomes true only when onInit reports code 0. It is reset to false when initialize throws or
     * when release runs.
     */
    private var isInitialized = false

    // 单线程后台线程用于快照（JPEG 编码是耗时操作，不能在 Main 线程执行）
    private val snapshotExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The channel is bound to this engine's binary messenger, and this object receives every
        // incoming call.
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
    }
    
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The handler is detached and snapshotExecutor ends after its queued snapshots. The
        // Middleware instance is left running.
        channel.setMethodCallHandler(null)
        snapshotExecutor.shutdown()
    }
    
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Kept so initialize and activate can use its application context and runOnUiThread.
        activity = binding.activity
    }
    
    override fun onDetachedFromActivity() {
        activity = null
    }
    
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Restores the Activity after a configuration change, because
        // onDetachedFromActivityForConfigChanges cleared it.
        activity = binding.activity
    }
    
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }
    
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Unknown method names get notImplemented, so Dart sees a MissingPluginException rather
        // than a silent reply.
        when (call.method) {
            // 基础识别
            "initialize" -> initialize(call, result)
            "recognize" -> recognize(call, result)
            "clearFeature" -> clearFeature(result)
            "release" -> release(result)
            
            // 基础信息
            "getSkuList" -> getSkuList(result)
            "getModelVersion" -> getModelVersion(result)
            "getExpireTime" -> getExpireTime(result)
            
            // 商品管理
            "reviseSku" -> reviseSku(call, result)
            "complete" -> complete(result)
            "syncData" -> syncData(call, result)
            
            // 特征管理
            "preLearn" -> preLearn(call, result)
            "learn" -> learn(call, result)
            "delete" -> delete(call, result)
            
            // 激活
            "activate" -> activate(call, result)
            "isReady" -> {
                // When getInstance() returns null, info is null and both comparisons are false, so
                // ready is false.
                val info = Middleware.getInstance()?.getMiddlewareInfo()
                // 已激活(isActivator=true) 或 试用(isProbation=true) 均可使用
                val ready = (info?.isActivator() == true) || (info?.isProbation() == true)
                // For example, isActivator=false and isProbation=true gives true.
                result.success(ready)
            }
            "getDeviceDetails" -> getDeviceDetails(result)
            "getActivateStatusBeforeInit" -> getActivateStatusBeforeInit(call, result)
            "getDeviceSerial" -> getDeviceSerial(result)
            "setDeviceSn" -> setDeviceSn(call, result)
            
            // 服务器管理
            "startServer" -> startServer(result)
            "stopServer" -> stopServer(result)
            "isServerStartup" -> isServerStartup(result)
            
            // 摄像头管理
            "openCamera" -> openCamera(result)
            "closeCamera" -> closeCamera(result)
            "setCameraRule" -> setCameraRule(call, result)
            "setUsbCamera" -> setUsbCamera(call, result)

            "setVid" -> {
                // Android 侧无需设置 vid，直接返回成功
                result.success(true)
            }

            // snapshot：在 snapshotExecutor 后台线程中将相机帧编码为 JPEG
            "snapshot" -> snapshot(call, result)
            
            // 模型管理
            "hasNewModel" -> hasNewModel(result)
            "upgradeModel" -> upgradeModel(result)
            
            // 其他设置
            "setCameraBrightness" -> setCameraBrightness(call, result)
            "revoke" -> revoke(call, result)
            "unbind" -> unbind(result)
            
            else -> result.notImplemented()
        }
    }

    // MARK: - 基础识别
    
    private fun initialize(call: MethodCall, result: MethodChannel.Result) {
        // The Activity is copied to a local so the null check holds and the SDK callbacks below
        // capture this exact instance.
        val act = activity
        if (act == null) {
            result.error("NO_ACTIVITY", "Activity not available", null)
            return
        }
        try {
            // A missing openCamera argument defaults to opening the camera.
            val openCam = call.argument<Boolean>("openCamera") ?: true
            Log.d(TAG, "🔧 初始化OSAI SDK: openCamera=$openCam")
            
            // Every callback below hops to the UI thread with runOnUiThread, because Flutter
            // requires MethodChannel.invokeMethod to be called on the main thread.
            val config = Middleware.ConfigBuilder()
                .setContext(act.applicationContext)
                .setPid("YOUR_PID")
                .setOpenCamera(openCam)
                .enableProbation(true)
                .newPlatform()
                .setCallback(object : MiddlewareEventCallback() {
                    override fun onInit(exceptionCode: Int) {
                        Log.d(TAG, "onInit: code=$exceptionCode (0=成功, 1=过期, 3=无效码, 4=服务器异常)")
                        // Any code other than 0 leaves the plugin marked as not initialized.
                        isInitialized = (exceptionCode == 0)
                        act.runOnUiThread {
                            // Dart receives the raw code, the SDK's current isReady value and the
                            // device serial, or an empty string when no instance exists.
                            channel.invokeMethod("onInit", mapOf(
                                "code" to exceptionCode,
                                "isReady" to Middleware.isReady(),
                                // 获取设备 Serial
                                "deviceSerial" to (Middleware.getInstance()?.getDeviceSerial() ?: "")
                            ))
                        }
                    }
                    
                    override fun onClearFeature() {
                        // 特征库已清空回调
                        act.runOnUiThread {
                            channel.invokeMethod("onClearFeature", null)
                        }
                    }
                    
                    override fun onLoadProgressChange(type: Int, progress: Int) {
                        // 加载进度回调
                        act.runOnUiThread {
                            // Progress is forwarded unchanged together with its type, so Dart must
                            // interpret both.
                            channel.invokeMethod("onLoadProgress", mapOf(
                                "progress" to progress,
                                "type" to type
                            ))
                        }
                    }
                    
                    override fun onPreLearn(res: Int) {
                        // 预学习完成回调
                        act.runOnUiThread {
                            // The result code from the pre-learn request started by preLearn is
                            // delivered here asynchronously.
                            channel.invokeMethod("onPreLearn", mapOf("result" to res))
                        }
                    }
                    
                    override fun onUnbindDevice(success: Boolean, err: Int) {
                        // 解绑回调
                        act.runOnUiThread {
                            // Carries the outcome of the unbind request that the unbind handler
                            // starts.
                            channel.invokeMethod("onUnbind", mapOf(
                                "success" to success,
                                "error" to err
                            ))
                        }
                    }
                    
                    override fun onUpgradeModel(success: Boolean) {
                        // 模型升级回调
                        act.runOnUiThread {
                            // Completes the asynchronous upgrade started by upgradeModel.
                            channel.invokeMethod("onUpgradeModel", mapOf("success" to success))
                        }
                    }
                })
                .build()

            // Initialization may finish asynchronously, and its outcome reaches Dart through the
            // onInit event, not through this call's reply.
            Middleware.initialize(config)
            
            // 查询设备到期时间
            Middleware.getInstance()?.getDeviceExpireTime()
            
            Log.d(TAG, "✅ SDK初始化成功")
            // True only means no exception was thrown while building and starting the SDK. The
            // real status arrives later through onInit.
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "initialize error: ${e.message}", e)
            isInitialized = false
            // A failure is reported as false instead of a channel error, so Dart futures never
            // throw here.
            result.success(false)
        }
    }

    /**
     * Builds a status map with code, msg and deviceinfo from the SDK's info object. Missing fields
     * fall back to false, 0 or an empty string.
     */
    private fun getDeviceDetails(result: MethodChannel.Result) {
        try {
            val instance = Middleware.getInstance()
            val info = instance?.getMiddlewareInfo()
            val isActivator = info?.isActivator() ?: false
            val isProbation = info?.isProbation() ?: false
            val expireTime = info?.getExpireTime() ?: 0L

            // The serial is taken from info first, then from the instance, then left empty.
            val serial = info?.getDeviceSerial()
                ?: instance?.getDeviceSerial()
                ?: ""
            val cdkey = info?.getActivationCode() ?: ""
            val now = System.currentTimeMillis()

            // 1=正式激活，2007=试用，2008=已过期，其余为 2002
            val code = when {
                // Worked cases: activator only gives 1, while probation gives 2007 whether or not
                // activated. With neither flag, expireTime 1000 and now 2000 gives 2008, and
                // expireTime 0 gives 2002. Probation is checked before expiry, so an expired trial
                // still returns 2007.
                isActivator && !isProbation -> 1
                isActivator && isProbation -> 2007
                isProbation -> 2007
                // expireTime is compared with System.currentTimeMillis(), so it is treated as
                // epoch milliseconds.
                expireTime > 0L && expireTime <= now -> 2008
                else -> 2002
            }

            Log.d(TAG, "📊 设备状态: isActivator=$isActivator, isProbation=$isProbation, " +
                    "expireTime=$expireTime, now=$now, code=$code, serial=$serial")

            result.success(mapOf(
                "code" to code,
                "msg" to "",
                "deviceinfo" to mapOf(
                    "device_id" to serial,
                    "cdkey" to cdkey,
                    "deadline" to (if (expireTime > 0L) expireTime.toString() else "")
                )
            ))
        } catch (e: Exception) {
            Log.e(TAG, "getDeviceDetails error: ${e.message}", e)
            // Errors reply null instead of a map, so Dart must handle a null result.
            result.success(null)
        }
    }

    private fun recognize(call: MethodCall, result: MethodChannel.Result) {
        try {
            // A null array, from a missing instance or an SDK null, becomes an empty list, the
            // same reply as a thrown exception.
            val strArray: Array<String>? = Middleware.getInstance()?.recognize()
            result.success(strArray?.toList() ?: emptyList<String>())
        } catch (e: Exception) {
            Log.e(TAG, "recognize error: ${e.message}", e)
            result.success(emptyList<String>())
        }
    }

    // MARK: - 基础信息
    
    private fun getSkuList(result: MethodChannel.Result) {
        try {
            val skuCodes: Set<String>? = Middleware.getInstance()?.getSkuList()
            // The set is copied into a list in the set's iteration order.
            result.success(skuCodes?.toList() ?: emptyList<String>())
        } catch (e: Exception) {
            Log.e(TAG, "getSkuList error: ${e.message}", e)
            result.success(emptyList<String>())
        }
    }

    private fun getModelVersion(result: MethodChannel.Result) {
        try {
            // Returns an empty string when no instance exists, but a channel error when the SDK
            // throws.
            result.success(Middleware.getInstance()?.getModelVersion() ?: "")
        } catch (e: Exception) {
            result.error("ERROR", e.message, null)
        }
    }

    private fun getExpireTime(result: MethodChannel.Result) {
        try {
            // Returns 0 when either the instance or its info object is missing.
            result.success(Middleware.getInstance()?.getMiddlewareInfo()?.getExpireTime() ?: 0L)
        } catch (e: Exception) {
            result.error("ERROR", e.message, null)
        }
    }

    // MARK: - 商品管理
    
    private fun reviseSku(call: MethodCall, result: MethodChannel.Result) {
        // Missing arguments become empty strings. Note that the SDK call takes oldSku first and
        // newSku second.
        val newSku = call.argument<String>("newSku") ?: ""
        val oldSku = call.argument<String>("oldSku") ?: ""
        try {
            result.success(Middleware.getInstance()?.reviseSku(oldSku, newSku) ?: false)
        } catch (e: Exception) {
            result.success(false)
        }
    }

    private fun complete(result: MethodChannel.Result) {
        try {
            // True is returned even when getInstance() is null, because the safe call simply skips
            // the SDK.
            Middleware.getInstance()?.complete()
            result.success(true)
        } catch (e: Exception) {
            result.success(false)
        }
    }

    private fun syncData(call: MethodCall, result: MethodChannel.Result) {
        // A missing ip becomes an empty string and is still passed to syncData.
        val ip = call.argument<String>("ip") ?: ""
        try {
            result.success(Middleware.getInstance()?.syncData(ip) ?: false)
        } catch (e: Exception) {
            result.success(false)
        }
    }

    // MARK: - 特征管理
    
    private fun preLearn(call: MethodCall, result: MethodChannel.Result) {
        // A missing products list is an error. Each entry with a missing sku or name gets an empty
        // string, while a value that is not a String throws ClassCastException and is reported as
        // PRELEARN_ERROR.
        val products = call.argument<List<Map<String, Any?>>>("products") ?: run {
            result.error("INVALID_ARG", "products is required", null)
            return
        }
        try {
            val skuList = products.map { m ->
                Product(m["sku"] as String? ?: "", m["name"] as String? ?: "")
            }
            // True only means the request was issued. The outcome comes later through the
            // onPreLearn event.
            Middleware.getInstance()?.preLearn(skuList)
            result.success(true)
        } catch (e: Exception) {
            result.error("PRELEARN_ERROR", e.message, null)
        }
    }

    private fun learn(call: MethodCall, result: MethodChannel.Result) {
        val sku = call.argument<String>("sku") ?: run {
            result.error("INVALID_ARG", "sku is required", null)
            return
        }
        try {
            // Learning a SKU is done through the SDK's update call.
            Middleware.getInstance()?.update(sku)
            result.success(true)
        } catch (e: Exception) {
            result.error("LEARN_ERROR", e.message, null)
        }
    }

    private fun delete(call: MethodCall, result: MethodChannel.Result) {
        val sku = call.argument<String>("sku") ?: run {
            result.error("INVALID_ARG", "sku is required", null)
            return
        }
        try {
            // Like the other action handlers, it replies true whenever no exception is thrown,
            // including when no instance exists.
            Middleware.getInstance()?.delete(sku)
            result.success(true)
        } catch (e: Exception) {
            result.error("ERROR", e.message, null)
        }
    }

    // MARK: - 激活
    
    private fun activate(call: MethodCall, result: MethodChannel.Result) {
        // The code is validated before the Activity, so a missing code wins when both are absent.
        val code = call.argument<String>("code") ?: run {
            result.error("INVALID_ARG", "code is required", null)
            return
        }
        val act = activity
        if (act == null) {
            result.error("NO_ACTIVITY", "Activity not available", null)
            return
        }
        try {
            // 激活结果通过 MiddlewareEventCallback.onInit(code) 回调通知，
            // 临时监听 onInit 并通过 MethodChannel 转发给 Dart 层。
            val oneTimeCallback = object : MiddlewareEventCallback() {
                override fun onInit(exceptionCode: Int) {
                    Log.d(TAG, "🔑 activate onInit: code=$exceptionCode")
                    // 只处理一次
                    Middleware.getInstance()?.removeMiddlewareEventCallback(this)
                    act.runOnUiThread {
                        // These values are read after the hop to the UI thread, so they reflect
                        // SDK state at that moment.
                        val isReady = Middleware.isReady()
                        val isActivator = Middleware.getInstance()?.getMiddlewareInfo()?.isActivator() ?: false
                        val isProbation = Middleware.getInstance()?.getMiddlewareInfo()?.isProbation() ?: false
                        val serial = Middleware.getInstance()?.getDeviceSerial() ?: ""
                        val expireTime = Middleware.getInstance()?.getMiddlewareInfo()?.getExpireTime() ?: 0L
                        channel.invokeMethod("onActivateResult", mapOf(
                            "exceptionCode" to exceptionCode,
                            "isReady" to isReady,
                            "isActivator" to isActivator,
                            "isProbation" to isProbation,
                            "deviceSerial" to serial,
                            "expireTime" to expireTime
                        ))
                    }
                }
            }
            // The listener is added before activationDevice, so an onInit raised during that call
            // is still seen.
            Middleware.getInstance()?.addMiddlewareEventCallback(oneTimeCallback)
            Middleware.getInstance()?.activationDevice(code)
            // True means the request was started. Dart must wait for onActivateResult for the real
            // result.
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "activate error: ${e.message}", e)
            result.error("ACTIVATE_ERROR", e.message, null)
        }
    }

    // MARK: - 服务器管理
    
    private fun startServer(result: MethodChannel.Result) {
        try {
            // The boolean argument is passed to the SDK as given.
            Middleware.getInstance()?.startServer(false)
            result.success(true)
        } catch (e: Exception) {
            result.error("SERVER_ERROR", e.message, null)
        }
    }

    private fun stopServer(result: MethodChannel.Result) {
        try {
            Middleware.getInstance()?.stopServer()
            result.success(true)
        } catch (e: Exception) {
            result.error("SERVER_ERROR", e.message, null)
        }
    }

    // MARK: - 设备管理
    
    private fun getDeviceSerial(result: MethodChannel.Result) {
        try {
            // Returns an empty string when no instance exists.
            result.success(Middleware.getInstance()?.getDeviceSerial() ?: "")
        } catch (e: Exception) {
            result.error("ERROR", e.message, null)
        }
    }

    // 仅返回摄像头当前是否已打开
    private fun openCamera(result: MethodChannel.Result) {
        try {
            // Opens nothing, and replies false when no instance exists.
            result.success(Middleware.getInstance()?.isCameraOpen() ?: false)
        } catch (e: Exception) {
            result.error("CAMERA_ERROR", e.message, null)
        }
    }

    private fun closeCamera(result: MethodChannel.Result) {
        try {
            result.success(true)
        } catch (e: Exception) {
            result.error("CAMERA_ERROR", e.message, null)
        }
    }

    /**
     * The SDK also reports completion through onClearFeature, which is forwarded to Dart as its
     * own event.
     */
    private fun clearFeature(result: MethodChannel.Result) {
        try {
            Middleware.getInstance()?.clearFeature()
            result.success(true)
        } catch (e: Exception) {
            result.error("ERROR", e.message, null)
        }
    }

    private fun release(result: MethodChannel.Result) {
        try {
            // The SDK is released before the camera is closed.
            Middleware.getInstance()?.release()
            try {
                // Throwable is caught so that even an Error from closing the camera does not skip
                // the flag reset and the reply below.
                CameraManager.getInstance().close()
            } catch (e: Throwable) {
                // 关闭摄像头失败时忽略
            }
            isInitialized = false
            result.success(true)
        } catch (e: Exception) {
            result.error("ERROR", e.message, null)
        }
    }
    
    private fun setDeviceSn(call: MethodCall, result: MethodChannel.Result) {
        // A missing sn is sent to the SDK as an empty string.
        val sn = call.argument<String>("sn") ?: ""
        try {
            Middleware.getInstance()?.setDeviceSn(sn)
            result.success(true)
        } catch (e: Exception) {
            result.success(false)
        }
    }

    private fun revoke(call: MethodCall, result: MethodChannel.Result) {
        // A missing sku is an error here, not an empty string as in reviseSku.
        val sku = call.argument<String>("sku") ?: run {
            result.error("INVALID_ARG", "sku is required", null)
            return
        }
        try {
            Middleware.getInstance()?.revoke(sku)
            result.success(true)
        } catch (e: Exception) {
            result.error("ERROR", e.message, null)
        }
    }

    // MARK: - 模型管理
    
    private fun hasNewModel(result: MethodChannel.Result) {
        try {
            // Both a missing instance and an exception reply false, so Dart cannot tell them apart
            // from no new model.
            result.success(Middleware.getInstance()?.hasNewModel() ?: false)
        } catch (e: Exception) {
            result.success(false)
        }
    }

    private fun upgradeModel(result: MethodChannel.Result) {
        try {
            // Completion is reported separately through the onUpgradeModel event.
            Middleware.getInstance()?.upgradeModel()
            result.success(true)
        } catch (e: Exception) {
            result.success(false)
        }
    }

    // MARK: - 其他设置
    
    private fun setCameraBrightness(call: MethodCall, result: MethodChannel.Result) {
        // A missing brightness falls back to 50.
        val brightness = call.argument<Int>("brightness") ?: 50
        try {
            Middleware.getInstance()?.setCameraBrightness(brightness)
            result.success(true)
        } catch (e: Exception) {
            result.success(false)
        }
    }

    private fun getActivateStatusBeforeInit(call: MethodCall, result: MethodChannel.Result) {
        val fromServer = call.argument<Boolean>("fromServer") ?: false
        try {
            // -3 is returned both when no instance exists and when the SDK throws.
            val status = Middleware.getInstance()?.getActivateStatusBeforeInit(fromServer) ?: -3
            result.success(status)
        } catch (e: Exception) {
            result.success(-3)
        }
    }
    
    private fun unbind(result: MethodChannel.Result) {
        try {
            Middleware.getInstance()?.unbind()
            result.success(true)
        } catch (e: Exception) {
            result.success(false)
        }
    }
    
    private fun isServerStartup(result: MethodChannel.Result) {
        try {
            // A missing instance and an exception both reply false.
            result.success(Middleware.getInstance()?.isServerStartup() ?: false)
        } catch (e: Exception) {
            result.success(false)
        }
    }

    private fun setCameraRule(call: MethodCall, result: MethodChannel.Result) {
        // A missing rule becomes 0 before conversion. A value that SelectionRule.from rejects by
        // throwing is reported as a channel error.
        val ruleValue = call.argument<Int>("rule") ?: 0
        try {
            val rule = CameraManager.SelectionRule.from(ruleValue)
            Middleware.getInstance()?.setCameraSelectionRule(rule)
            result.success(true)
        } catch (e: Exception) {
            result.error("ERROR", e.message, null)
        }
    }
    
    /// 在 snapshotExecutor 后台线程中调用 Middleware.snapshot() 编码 JPEG
    /// @param maxWidth  输出最大宽度，默认 640
    /// @param quality   JPEG 压缩质量 0-100，默认 75
    private fun snapshot(call: MethodCall, result: MethodChannel.Result) {
        // The defaults 640 and 75 apply when Dart omits the arguments.
        val maxWidth: Int = call.argument<Int>("maxWidth") ?: 640
        val quality: Int  = call.argument<Int>("quality")  ?: 75
        // Created on the calling thread but bound to the main looper, because Result must be
        // answered on the main thread.
        val handler = Handler(Looper.getMainLooper())
        // The single-thread executor runs snapshots one at a time in call order.
        snapshotExecutor.execute {
            val bytes = try {
                val cm = Middleware.getInstance()
                // With no instance or a closed camera, bmp is null and Dart receives null.
                var bmp = if (cm?.isCameraOpen() == true) cm.snapshot() else null
                // 按比例缩小到 maxWidth
                if (bmp != null && bmp.width > maxWidth) {
                    // Height keeps the aspect ratio, for example 1920x1080 with maxWidth 640 gives
                    // 1080*640/1920 = 360. Long arithmetic avoids Int overflow in the product, and
                    // images at or below maxWidth are not scaled.
                    val h = (bmp.height.toLong() * maxWidth / bmp.width).toInt()
                    bmp = Bitmap.createScaledBitmap(bmp, maxWidth, h, true)
                }
                bmp?.let {
                    val os = ByteArrayOutputStream()
                    // Quality is passed straight to Bitmap.compress, which accepts 0 to 100.
                    it.compress(Bitmap.CompressFormat.JPEG, quality, os)
                    os.toByteArray()
                }
            } catch (e: Exception) {
                Log.w(TAG, "snapshot error: ${e.message}")
                null
            }
            // 回到 Main 线程回调 Dart
            handler.post { result.success(bytes) }
        }
    }

    // MARK: - USB 摄像头扫描与切换
    
    private fun setUsbCamera(call: MethodCall, result: MethodChannel.Result) {
        // -1 表示不指定设备
        val index = call.argument<Int>("index") ?: -1
        // index is -1 when absent, which takes the invalid-index path below.
        try {
            // 扫描所有 USB 摄像头
            val context = activity?.applicationContext
            // Without an Activity no UsbManager can be obtained, so the reply is false.
            if (context == null) {
                result.success(false)
                return
            }
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            // The camera list order defines which device each index selects.
            val cameras = UsbCameraPlugin.usbCameras(usbManager)
            val cm = Middleware.getInstance()
            // For example, index -1, or index 2 with two cameras, restores the AUTO rule and
            // replies whether any USB camera was found.
            if (index < 0 || index >= cameras.size) {
                // 索引无效：恢复默认选择规则
                cm?.setCameraSelectionRule(CameraManager.SelectionRule.AUTO)
                result.success(cameras.isNotEmpty())
                return
            }
            // 若目标设备已是当前打开的设备，无需重复设置
            val targetDevice = cameras[index]
            // Vendor and product ids are compared, so two identical camera models count as the
            // same device.
            if (cm?.isCameraOpen() == true &&
                cm.getCameraVid() == targetDevice.vendorId &&
                cm.getCameraPid() == targetDevice.productId) {
                result.success(true)
                return
            }
            // 先切换到规则 2，再用 setCameraDevice 直接指定设备
            if (CameraManager.getInstance().getRule() != CameraManager.SelectionRule.USB && cm != null) {
                cm.setCameraSelectionRule(CameraManager.SelectionRule.USB)
            }
            cm?.setCameraDevice(targetDevice)
            Log.d(TAG, "📷 指定USB摄像头[$index]: ${cameras[index].productName} ${cameras[index].deviceName}")
            // True is returned even when no Middleware instance exists and the device was not set.
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "setUsbCamera error: ${e.message}")
            // Any exception during scanning or switching replies false instead of a channel error.
            result.success(false)
        }
    }
}
