/*
 * Proxies each camera call across a binder to a service, so the camera runs wherever the service
 * runs. open only starts the binding. The connection callback then pushes the log callback, the
 * remote listener and the preview size before opening the camera. Only a successful open publishes
 * the binder in service. Every later call goes through call, which answers a per-method fallback
 * (the last locally set value, false, 0 or null) while service is null or a remote call fails.
 * close ends the remote camera before it drops service and unbinds.
 */
package com.welrarex.middleware.camera;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Surface;

/**
 * The camera opened inside CameraService: open binds the service and, once bound, opens the camera
 * there; each ICamera call goes through the CameraServiceApi binder. Until the binding is up (and
 * after close) calls answer as a closed camera. Logs and camera changes come back through the
 * callbacks given to the service.
 */
public class ServiceCamera extends ICamera {

    /**
     * One remote operation; it lets call share the null check and the RemoteException handling
     * across all the binder methods.
     */
    private interface Call<T> {
        T on(CameraServiceApi api) throws RemoteException;
    }

    private final int vid;
    private final int pid;
    private final int rule;
    private final int api;
    private final int mode;
    private String tag;
    private int brightness;
    private boolean foreground;
    private int iconId;
    private Context context;
    /**
     * Written by the connection callbacks and by close, and read by any caller; volatile so a
     * caller sees the binder once it is set, and the null after close or a disconnect.
     */
    private volatile CameraServiceApi service;
    /**
     * True only when bindService accepted the intent, so close unbinds only a binding that exists.
     */
    private boolean bound;

    public ServiceCamera(int vid, int pid, int rule, int brightness, int api, int mode, String tag) {
        this.vid = vid;
        this.pid = pid;
        this.rule = rule;
        this.brightness = brightness;
        this.api = api;
        this.mode = mode;
        this.tag = tag;
    }

    /**
     * Sets what the service is bound with: its CONFIG bundle gets FOREGROUND, ICON (id, a drawable
     * for the notification) and TITLE (tag, which also tags the camera's logs).
     */
    public void enableService(boolean foreground, int id, String tag) {
        this.foreground = foreground;
        this.iconId = id;
        this.tag = tag;
    }

    @Override
    public void setContext(Context context) {
        // The application context keeps the binding independent of whichever activity or service
        // passed the context in.
        this.context = context.getApplicationContext();
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            CameraServiceApi api = CameraServiceApi.Stub.asInterface(binder);
            try {
                api.setLogcatCallback(logcatCallback);
                api.setRemoteListener(remoteListener);
                api.setCameraSize(previewWidth, previewHeight);
                // ServiceCamera.this.api is the camera API field, hidden here by the local binder
                // named api; brightness carries any level set before the connection came up.
                api.open(getSurface(), vid, pid, rule, brightness, ServiceCamera.this.api, mode, tag);
                // Assigned only after open returns, so a RemoteException anywhere above leaves the
                // camera answering as closed.
                service = api;
            } catch (RemoteException e) {
                logStackTrace(e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs when the service's process ends, not on unbind; the listener is told the camera
            // went off.
            service = null;
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(false);
            }
        }
    };

    private final RemoteCameraChangeListener remoteListener = new RemoteCameraChangeListener.Stub() {
        @Override
        public void onCameraChange(boolean on) {
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(on);
            }
        }
    };

    @Override
    public void open() {
        Bundle config = new Bundle();
        config.putBoolean("FOREGROUND", foreground);
        config.putString("TITLE", tag);
        config.putInt("ICON", iconId);
        Intent intent = new Intent(context, CameraService.class).putExtra("CONFIG", config);
        // This bind creates the service; the rest of opening happens later, in onServiceConnected.
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            logFormat("cannot bind CameraService");
        }
    }

    /**
     * Closes the camera in the service, then unbinds it, which ends the service.
     */
    @Override
    public void close() {
        // Runs while service is still set; clearing service first would turn this remote close
        // into a no-op.
        call(api -> {
            api.close();
            return null;
        }, null);
        service = null;
        if (bound) {
            bound = false;
            context.unbindService(connection);
        }
        if (cameraEventCallback != null) {
            cameraEventCallback.onCameraClosed();
        }
    }

    private <T> T call(Call<T> call, T otherwise) {
        // Read once into a local so a concurrent close or disconnect cannot null it between the
        // check and the call.
        CameraServiceApi api = service;
        if (api == null) {
            return otherwise;
        }
        try {
            return call.on(api);
        } catch (RemoteException e) {
            logStackTrace(e);
            return otherwise;
        }
    }

    @Override
    public boolean setPreviewDisplay(Surface surface, boolean setNull) {
        super.setPreviewDisplay(surface, setNull);
        if (surface != null) {
            // A null surface leaves the stored one in place, while the remote side still receives
            // the null and setNull.
            this.surface = surface;
        }
        return call(api -> api.setPreviewDisplay(surface, setNull), false);
    }

    @Override
    public void setLogcatCallback(LogcatCallback logcatCallback) {
        super.setLogcatCallback(logcatCallback);
        call(api -> {
            api.setLogcatCallback(logcatCallback);
            return null;
        }, null);
    }

    @Override
    public void setCameraSize(int width, int height) {
        super.setCameraSize(width, height);
        call(api -> {
            api.setCameraSize(width, height);
            return null;
        }, null);
    }

    @Override
    public int getPreviewWidth() {
        // Before the connection is up, this answers the size last given to setCameraSize.
        return call(CameraServiceApi::getPreviewWidth, previewWidth);
    }

    @Override
    public int getPreviewHeight() {
        return call(CameraServiceApi::getPreviewHeight, previewHeight);
    }

    @Override
    public boolean isValid() {
        return call(CameraServiceApi::isValid, false);
    }

    @Override
    public void setBrightness(int level) {
        // Stored so getBrightness has a fallback and a later connection opens with this level.
        brightness = level;
        call(api -> {
            api.setBrightness(level);
            return null;
        }, null);
    }

    @Override
    public int getBrightness() {
        return call(CameraServiceApi::getBrightness, brightness);
    }

    @Override
    public byte[] getByteBuffer() {
        return call(CameraServiceApi::getByteBuffer, null);
    }

    @Override
    public boolean setRotation(int rotation) {
        return call(api -> api.setRotation(rotation), false);
    }

    @Override
    public int getRotation() {
        return call(CameraServiceApi::getRotation, 0);
    }

    @Override
    public int getZoom() {
        return call(CameraServiceApi::getZoom, 0);
    }

    @Override
    public int getMaxZoom() {
        return call(CameraServiceApi::getMaxZoom, 0);
    }

    @Override
    public void setZoom(int zoom) {
        call(api -> {
            api.setZoom(zoom);
            return null;
        }, null);
    }
}
