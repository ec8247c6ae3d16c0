/*
 * Declares the calls a bound client can make on the middleware service, each able to throw
 * RemoteException as binder interface methods do. Most match Middleware's public methods by name.
 * Some take different types: an int for the camera selection rule, an XYWHArea for the crop area,
 * and a String file name for packFeature. Results that arrive later come back through an
 * ActivationListener or a RemoteCallback. MiddlewareStub is the Binder base a service extends. It
 * attaches itself under DESCRIPTOR, so a client in the same process gets the stub object itself
 * from queryLocalInterface and calls it directly.
 */
package com.welrarex.middleware;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.view.Surface;

import com.welrarex.middlewareInterface.Size;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.IsReadyStateArg;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;
import com.welrarex.middlewareInterface.bean.StoreInfo;
import com.welrarex.middlewareInterface.bean.XYWHArea;

import java.util.List;
import java.util.Map;

/**
 * What MiddlewareService's binder offers a bound client. Each call reaches Middleware (or the
 * camera); the client in the same process gets the binder back with
 * {@code (IMiddlewareService) binder.queryLocalInterface(IMiddlewareService.DESCRIPTOR)}.
 */
public interface IMiddlewareService extends IInterface {
    /**
     * The key that attachInterface stores and queryLocalInterface compares. The stub and its
     * clients must use this exact string, or the lookup returns null and the client's cast yields
     * null.
     */
    String DESCRIPTOR = "com.welrarex.middleware.IMiddlewareService";

    void unbind() throws RemoteException;

    boolean ready() throws RemoteException;

    void getDeviceExpireTime() throws RemoteException;

    StoreInfo getStoreInfo() throws RemoteException;

    void startServer(boolean auto) throws RemoteException;

    void stopServer() throws RemoteException;

    boolean isServerStartup() throws RemoteException;

    List<FeatureInfo> getFastLearnFeature(String sku) throws RemoteException;

    void clearFastLearnFeature(String sku) throws RemoteException;

    List<String> getFastLearnList() throws RemoteException;

    String[] getSkuList() throws RemoteException;

    void deleteFastLearn(FeatureInfo featureInfo) throws RemoteException;

    int setStoreInfo(String shopName, String address, String phone) throws RemoteException;

    String[] matchPicture(String path, String sku, boolean top) throws RemoteException;

    /**
     * Takes a list of paths where matchPicture takes one, and returns a map keyed by path.
     */
    Map<String, String> matchPictures(List<String> paths, String sku, boolean top) throws RemoteException;

    int getActivateStatusBeforeInit(boolean online) throws RemoteException;

    boolean syncData(String sns) throws RemoteException;

    boolean isProbation() throws RemoteException;

    void release() throws RemoteException;

    boolean learnBitmap(String path, Bitmap bitmap, boolean back) throws RemoteException;

    void preLearnProducts(List<Product> productList) throws RemoteException;

    boolean preLearn(String sku, String path) throws RemoteException;

    void delete(String sku) throws RemoteException;

    boolean reviseSku(String oldSku, String newSku) throws RemoteException;

    void activateByAppId(String key, String secret) throws RemoteException;

    boolean setCropArea(XYWHArea area) throws RemoteException;

    XYWHArea getCropArea() throws RemoteException;

    MiddlewareInfo getMiddlewareInfo() throws RemoteException;

    void activateDevice(String deviceId, String deviceKey, String deviceSecret, String deviceName, ActivationListener activationListener) throws RemoteException;

    boolean revoke(String sign) throws RemoteException;

    void recognizeWithReadyStateArg(IsReadyStateArg isReadyStateArg) throws RemoteException;

    void complete() throws RemoteException;

    String getDeviceSerial() throws RemoteException;

    String getModelVersion() throws RemoteException;

    void setCameraBrightness(int brightness) throws RemoteException;

    int getCameraBrightness() throws RemoteException;

    byte[] getByteBuffer() throws RemoteException;

    Size getPreviewSize() throws RemoteException;

    boolean setPreviewDisplay(Surface surface) throws RemoteException;

    void releasePreviewDisplay() throws RemoteException;

    boolean isCameraOpen() throws RemoteException;

    void clearFeature() throws RemoteException;

    boolean setCameraSelectionRule(int value) throws RemoteException;

    boolean setCameraDevice(UsbDevice usbDevice) throws RemoteException;

    int getCameraPid() throws RemoteException;

    int getCameraVid() throws RemoteException;

    boolean packFeature(String skuFilename) throws RemoteException;

    int unpackFeature(String skuName, boolean append) throws RemoteException;

    Bitmap getAgentQRCode() throws RemoteException;

    Bitmap getUserQRCode() throws RemoteException;

    /**
     * The listener receives the events declared in RemoteCallback, including onCameraChange.
     */
    void registerCallback(RemoteCallback callback) throws RemoteException;

    String[] recognizeBitmap(Bitmap bitmap, RecognizeConfig config) throws RemoteException;

    String[] getResults() throws RemoteException;

    String[] recognizeWithConfig(RecognizeConfig config) throws RemoteException;

    String[] recognize() throws RemoteException;

    boolean saveRecognizedPicture(String path) throws RemoteException;

    void update(String packPath) throws RemoteException;

    /**
     * The service's binder. It registers itself under DESCRIPTOR so that queryLocalInterface in the
     * same process returns it directly.
     */
    abstract class MiddlewareStub extends Binder implements IMiddlewareService {

        public MiddlewareStub() {
            // Binder.queryLocalInterface returns the attached owner only when the asked descriptor
            // equals the stored one. Without this call it returns null for every descriptor, so a
            // same-process client could not get at the stub.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            // The stub is both the interface and the Binder, so it hands out itself as the IBinder
            // a service returns from onBind or elsewhere.
            return this;
        }
    }
}
