/*
 * Declares the Java side of the JNI interface to the osnn5-lib native library. A static
 * initializer tries to load the library once, when the class is initialized, and every method is a
 * static native implemented in that library. These calls cover activation, AI library setup,
 * feature gallery learning and export, recognition, thresholds, empty-scale and exception data,
 * serial-port access and model upgrades. Some of them take callback interfaces such as
 * InitCallback, ModelCallback or SerialDataCallback, which native code calls back through. Apart
 * from the libraryLoaded flag, no Java state is kept.
 */
package com.welrarex.middleware.core;

import android.util.Log;

import com.welrarex.middleware.bean.DeviceInfo;
import com.welrarex.middleware.bean.UpgradeInfo;
import com.welrarex.middleware.callback.GetImageDataInterface;
import com.welrarex.middleware.callback.InitCallback;
import com.welrarex.middleware.callback.ModelCallback;
import com.welrarex.middleware.callback.RecognitionCallback;
import com.welrarex.middleware.callback.SerialDataCallback;
import com.welrarex.middlewareInterface.bean.EmptyPanBean;
import com.welrarex.middlewareInterface.bean.ExceptionCategoryBean;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.IsReadyStateArg;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.SerialData;
import com.welrarex.middlewareInterface.bean.XYWHArea;

/**
 * Every member is static and the class holds no instances, so callers invoke the methods directly
 * on NativeBridge.
 */
public class NativeBridge {

    /**
     * Becomes true only after System.loadLibrary returns normally. Because a load failure is
     * caught, the class still initializes, and this flag is then the only sign of the failure for
     * code in this package.
     */
    static boolean libraryLoaded = false;
    static {
        // Logged at error level under the tag OSNN before the load attempt, once per class
        // initialization, whether or not the load then succeeds.
        Log.e("OSNN", "loadLibrary");
        // Catching Throwable also covers UnsatisfiedLinkError when the library cannot be found or
        // loaded. Any native method called afterwards then throws UnsatisfiedLinkError at that
        // call instead of at class initialization.
        try {
            // The runtime maps this name to libosnn5-lib.so in the app's native library path.
            System.loadLibrary("osnn5-lib");
            // True means the library file was loaded. A function the library does not provide can
            // still surface as UnsatisfiedLinkError on the first call to that method.
            libraryLoaded = true;
        } catch (Throwable e) {
            // The error is only printed and not rethrown, so initialization of NativeBridge
            // completes either way.
            e.printStackTrace();
        }
    }

    public static native boolean NativeCloseShareData();

    /**
     * The port goes to native code as a plain int, and the Java side does no range check.
     */
    public static native boolean NativeStartShareData(int port);

    /**
     * 初始化前获取激活状态
     */
    public static native int NativeAndoridGetActivateInfoBeforeInit(String pubKey, String priKey, String mid, String key, String appId, boolean online);

    /**
     * 初始化前获取升级信息
     */
    static native String NativeGetUpgradeInfoBeforeInit(String pubKey, String priKey, String mid, String appId);

    /**
     * 激活当前设备
     */
    public static native boolean NativeDeviceActivate(String deviceId, String deviceKey, String productKey, String productToken);

    /**
     * 获取当前设备是否已经激活了
     */
    public static native int NativeDeviceIsActivated();

    /**
     * 获取产品的过期时间
     */
    public static native String NativeGetExpireTime(String productKey);

    /**
     * Package-private, like every native method here without the public modifier, so only classes
     * in com.welrarex.middleware.core can call it. The DeviceInfo it returns is constructed in
     * native code.
     */
    static native DeviceInfo NativeGetDeviceInfo();

    /**
     * 卸载激活信息
     */
    public static native boolean NativeUnbind();

    /**
     * 获取历史设备信息
     */
    static native DeviceInfo NativeGetHistoryDeviceInfo();

    /**
     * 设置服务器
     */
    public static native void NativeSetServer(boolean online);

    /**
     * Public and takes no arguments; its boolean result comes straight from the native library.
     */
    public static native boolean NativeSetNotarize();

    /**
     * 同步数据
     */
    public static native boolean NativeSyncData(String JSON);

    /**
     * Public and takes no arguments; the boolean is returned from native code unchanged.
     */
    public static native boolean NativeRequestTrialPermission();

    /**
     * 初始化AI库
     */
    public static native boolean NativeOsaiInit(String pubKey, String priKey, String org, String appId, String deviceSn, String inputPath, String outputPath, Object context);

    /**
     * 释放AI库
     */
    public static native boolean NativeOsaiUnInit();

    /**
     * 设置异常过滤
     *
     * @param isFiltering true:开启过滤
     */
    static native void NativeExceptionFiltering(boolean isFiltering);

    /**
     * 设置判定阈值
     */
    static native void NativeSetDetectionThreshold(double threshold);

    /**
     * 获取判定阈值
     */
    static native int NativeGetDetectionThreshold();

    /**
     * 设置IOU判定阈值
     */
    static native void NativeSetIOUThreshold(double threshold);

    /**
     * 获取IOU判定阈值
     */
    static native double NativeGetIOUThreshold();

    /**
     * 设置当前识别展示模式
     */
    static native void NativeSetRecognitionMode(String recognitionMode);

    /**
     * 设置初始化回调函数
     */
    public static native void NativeSetInitCallback(InitCallback callback);

    /**
     * 基于训练库的数量进行阈值过滤
     */
    static native boolean NativeAiGalleryFilterSkus(String[] data, int threshold);

    /**
     * 获取批量学习的进度
     **/
    static native int AiGalleryBatchLearnProgress();

    /**
     * 批量学习函数
     *
     * @param folder     批量学习训练样本目录的地址
     * @param isOverload 是否开启覆盖训练
     */
    static native boolean NativeAiGalleryBatchLearn(String folder, int isOverload);

    /**
     * SKU快速学习
     *
     * @param sku        SKU名称
     * @param folderPath SKU学习样本的目录
     */
    static native boolean NativeAiGalleryFastLearn(String sku, String folderPath, int[] send);

    /**
     * 添加特征数据
     */
    static native void NativeAddFeature(float[] feature, String sku, String first, String second, String third, String fourth);

    /**
     * 删除指定SKU的特征数据
     */
    public static native void NativeDeleteFeatureInfo(String sku);

    /**
     * 获取指定SKU的特征数量
     *
     * @param sku 产品的SKU名称
     */
    static native int NativeGetFeatureCount(String sku);

    /**
     * 获取当前库中SKU的快速信息的数据
     */
    public static native FeatureInfo[] NativeGetGalleryFastInfo(String sku);

    /**
     * Public. It takes the same sku argument as NativeDeleteGalleryFastInfo and returns a native
     * boolean, and the Java side does not check sku before the call.
     */
    public static native boolean NativeClearGalleryFastInfo(String sku);

    /**
     * 删除当前库中SKU的快速信息的数据
     */
    public static native boolean NativeDeleteGalleryFastInfo(String sku);

    /**
     * 获取FeatureInfo
     */
    static native FeatureInfo[] NativeGetFeatureInfo(String sku);

    /**
     * 删除商品异常数据
     */
    static native void NativeDeleteExceptionalCategory(int category);

    /**
     * 注册商品异常数据
     */
    static native boolean NativeRegisterExceptionalCategory(int category);

    /**
     * 获取商品异常数据
     */
    static native ExceptionCategoryBean[] NativeGetExceptionalCategory();

    /**
     * 删除空秤数据
     */
    static native void NativeDeleteEmptyScale(int[] id);

    /**
     * 注册空秤数据
     */
    static native EmptyPanBean NativeRegisterEmptyScale();

    /**
     * 获取空秤数据
     */
    static native EmptyPanBean[] NativeGetEmptyScaleRecords();

    /**
     * 是否开启空秤检测
     */
    static native boolean NativeEnableEmptyPanDetection();


    /**
     * 重命名库商品
     */
    public static native boolean NativeRename(String oldSku, String newSku);

    /**
     * 预学习指定SKU的样本
     */
    public static native boolean NativePreLearn(String sku, String tag);

    /**
     * 学习指定SKU的样本
     */
    public static native boolean NativeAiGalleryLearn(String sku, int force, String path, boolean is_boxed);


    /**
     * 按列表顺序进行预学习
     */
    public static native int NativeAiGalleryPreLearn(Product[] products, int n);


    /**
     * 解包特征数据
     */
    public static native int NativeUnpackFeature(String featureName);

    /**
     * 导出当前gallery中对应SKU的数据
     *
     * @param skuName SKU的名称
     */
    static native String NativeExportSkuFeature(String skuName, String skuFileFolder);

    /**
     * 导出特征数据
     */
    public static native String NativeExportFeature(String featureName);

    /**
     * Public and takes no arguments; its boolean result comes entirely from native code.
     */
    public static native boolean NativeSyncRunning();

    /**
     * Package-private. It takes an SKU name and a string parameter named base64JSON and returns a
     * String that native code builds.
     */
    static native String NativeThmbyMultiName(String skuName, String base64JSON);

    /**
     * 上报特征数据到服务器
     */
    static native String NativeUploadFeature();

    /**
     * 渲染检测框后的图像
     */
    public static native byte[] NativeVisRecImg(boolean displayGPUCenter, String base64JSON);

    /**
     * 设置产品的SerialNumber信息
     */
    public static native void NativeSetSN(String sn);

    /**
     * 获取模型的版本
     */
    public static native String NativeGetModelVersion();

    /**
     * 打开串口
     */
    static native boolean NativeOpenSerial(String serialName, int br, int db, int sb, int prt, int flow
    );

    /**
     * 关闭串口
     */
    static native boolean NativeCloseSerial();

    /**
     * 异步读取串口数据
     */
    static native boolean NativeAsyncReadSerialData(SerialDataCallback serialDataCallback, SerialData r);

    /**
     * 关闭异步读取串口数据
     */
    static native boolean NativeExitAsyncReadSerialData();


    /**
     * Package-private. The message string is passed to native code unchanged.
     */
    static native void NativeLogcat(String msg);

    /**
     * 是否准备好
     */
    public static native boolean NativeIsReadyState(IsReadyStateArg recognizeResult);

    /**
     * 注册是否准备好
     */
    static native void NativeRegIsReadyStateCallback(RecognitionCallback recognitionCallback);

    /**
     * 获取上一次的有效最后错误
     */
    public static native int NativeGetLastError();

    /**
     * 直接识别图像
     */
    public static native String NativeAiRecognition(int scalePercent, int outputType, byte[] byteArray, int width, int height, int rotate, int graySize);

    /**
     * 设置识别算法的版本
     */
    static native void NativeSetApi(int value);

    /**
     * 快速识别图像
     */
    public static native String NativeAiFastRecognition(byte[] jpgByte, int scalePercent, int outputType, int graySize, int isPreFile);

    /**
     * 注册摄像头图像数据回调
     */
    static native void NativeRegGetCameraImageData(GetImageDataInterface getImageDataInterface);

    /**
     * SkuList
     */
    public static native String NativeAiGalleryList();

    /**
     * 从库中删除SKU
     */
    public static native boolean NativeAiGalleryDeleteSku(String sku, int scalePercent);

    /**
     * 获取当前区域
     */
    public static native XYWHArea NativeGetCameraArea();

    /**
     * 设置当前区域
     */
    public static native boolean NativeSetCameraArea(XYWHArea area);

    /**
     * 获取模型升级信息
     */
    static native UpgradeInfo NativeUpgradeInfo();

    /**
     * 请求模型升级
     */
    public static native int NativeUpgradeModel();

    /**
     * 查找在线设备
     */
    static native String NativeFindonlineDevices(String key);

    /**
     * 下载特征
     */
    static native int NativeDownloadFeature(String sku);

    /**
     * 设置空秤阈值
     */
    static native void NativeSetDetectionEmptyScaleThreshold(double threshold);

    /**
     * 获取空秤阈值
     */
    static native double NativeGetDetectionEmptyScaleThreshold();

    /**
     * 设置是否开启空秤检测
     */
    static native void NativeSetEmptyPanDetection(boolean enable);

    /**
     * 检查模型是否需要升级
     */
    public static native int NativeCheckNewModelUpgrade();

    /**
     * 设置静态阈值
     */
    static native void NativeSetStaticThreshold(double threshold);

    /**
     * 获取静态阈值
     */
    static native int NativeGetStaticThreshold();

    /**
     * 注册升级
     */
    static native void NativeSetModelUpgradeCallback(ModelCallback modelCallback);

    /**
     * 获取SDK的版本
     */
    static native String NativeGetSdkVersion();

    /**
     * 获取二维码
     */
    public static native byte[] NativeGetQRCode(String text);

    /**
     * NativeAppIdActivate
     */
    public static native int NativeAppIdActivate(String appId, String key);

    /**
     * 获取FastLearn 的数据对应 SkuList
     */
    public static native String[] NativeGetFastLearnData();

    /**
     * 设置商店信息
     */
    public static native boolean NativeSetShopInfo(String storeName, String shopAddress, String shopPhone);

}
