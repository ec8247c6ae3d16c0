/*
 * Bound Android service that owns one ICamera in its own process and exposes it through the
 * CameraServiceApi binder. A client binds and then calls open with ids, rule, brightness, API and
 * mode. The binder builds the camera with the same selection logic as CameraManager.open and
 * forwards every later call to it, returning 0, false, null or an empty array while no camera
 * exists. Camera changes reach the client through a remote listener, and log lines through a
 * remote log callback. Binding may start a foreground notification, depending on the CONFIG
 * bundle; unbinding releases the surface and ends the process.
 */
package com.welrarex.middleware.camera;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Surface;

import androidx.annotation.Nullable;

public class CameraService extends Service {
    /**
     * Set by the client and read each time an event fires, so setting it after open still works.
     */
    private RemoteCameraChangeListener remoteListener;
    private ICamera camera;
    /**
     * Until the client sets this, log drops its messages.
     */
    private LogcatCallback logcatCallback;

    protected final IBinder binder = new CameraServiceApi.Stub() {

        @Override
        public void open(Surface surface, int vid, int pid, int rule, int brightness, int api, int mode, String tag) {
            // Unknown rule values become AUTO, so selectionRule is never null and the null check
            // below never matches.
            CameraManager.SelectionRule selectionRule = CameraManager.SelectionRule.from(rule);
            // A second open while a camera exists is ignored, including its new surface.
            if (camera == null) {
                log("rule = " + selectionRule);
                if (selectionRule == CameraManager.SelectionRule.AUTO || selectionRule == null) {
                    // With no UVC camera, this returns without creating one, so isValid reports
                    // false.
                    if (!UvcCamera.isAvailable(getApplicationContext())) {
                        log("no camera");
                        return;
                    }
                    camera = new UvcCamera(pid, vid, api, mode, tag);
                } else {
                    if (selectionRule.value == CameraManager.SelectionRule.ANDROID.value) {

                        // api 1 selects Camera2Camera; 2 and any other value select LegacyCamera.
                        if (api == 1) {
                            camera = new Camera2Camera(mode);
                        } else if (api == 2) {
                            camera = new LegacyCamera(mode);
                        } else {
                            camera = new LegacyCamera(mode);
                        }
                    } else {
                        camera = new UsbCamera(pid, vid, tag);
                    }
                }
                log("Camera Type " + camera.getClass().getSimpleName());
                // Calls the binder's own method, so the surface is bound with needClean true.
                setPreviewDisplay(surface, true);
                // The service's own listener goes in, and it relays each event to whichever remote
                // listener is set at that moment.
                camera.setCameraChangeListener(cameraChangeListener);
                camera.setLogcatCallback(logcatCallback);
                camera.setContext(getApplicationContext());
                camera.setBrightness(brightness);
                camera.open();
            }
        }

        @Override
        public boolean setPreviewDisplay(Surface surface, boolean needClean) {
            if (camera != null) {
                // Any previously bound surface is released before the new one is bound.
                camera.releaseSurface();
                return camera.setPreviewDisplay(surface, needClean);
            }
            return false;
        }

        @Override
        public void setRemoteListener(RemoteCameraChangeListener listener) {
            remoteListener = listener;
        }

        @Override
        public void setLogcatCallback(LogcatCallback callback) {
            // Also stored here, so a camera created later picks it up in open.
            logcatCallback = callback;
            if (camera != null) {
                camera.setLogcatCallback(callback);
            }
        }

        @Override
        public Surface getSurface() {
            if (camera != null) {
                return camera.getSurface();
            }
            return null;
        }

        @Override
        public void setCameraSize(int w, int h) {
            if (camera != null) {
                camera.setCameraSize(w, h);
            }
        }

        @Override
        public void close() {
            if (camera != null) {
                camera.close();
                // Clearing the field lets the next open build a new camera.
                camera = null;
            }
        }

        @Override
        public int getPreviewWidth() {
            if (camera != null) {
                return camera.getPreviewWidth();
            }
            return 0;
        }

        @Override
        public int getPreviewHeight() {
            if (camera != null) {
                return camera.getPreviewHeight();
            }
            return 0;
        }

        @Override
        public byte[] getByteBuffer() {
            if (camera != null) {
                return camera.getByteBuffer();
            }
            // Returns an empty array rather than null when there is no camera.
            return new byte[0];
        }

        @Override
        public boolean isValid() {
            if (camera != null) {
                return camera.isValid();
            }
            return false;
        }

        @Override
        public void setBrightness(int brightness) {
            if (camera != null) {
                camera.setBrightness(brightness);
            }
        }

        @Override
        public int getBrightness() {
            if (camera != null) {
                return camera.getBrightness();
            }
            return 0;
        }

        @Override
        public void setZoom(int zoom) {
            if (camera != null) {
                camera.setZoom(zoom);
            }
        }

        @Override
        public int getZoom() {
            if (camera != null) {
                return camera.getZoom();
            }
            return 0;
        }

        @Override
        public int getMaxZoom() {
            if (camera != null) {
                return camera.getMaxZoom();
            }
            return 0;
        }

        @Override
        public boolean setRotation(int rotation) {
            if (camera != null) {
                return camera.setRotation(rotation);
            }
            return false;
        }

        @Override
        public int getRotation() {
            if (camera != null) {
                return camera.getRotation();
            }
            return 0;
        }

        @Override
        public void removePreviewDisplay(Surface surface) {
            if (camera != null) {
                camera.removePreviewDisplay(surface);
            }
        }


    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The "CONFIG" bundle in the bind intent decides whether the service runs in the
        // foreground.
        startForegroundNotification(intent.getBundleExtra("CONFIG"));
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        log("CameraService onUnbind");
        if (camera != null) {
            camera.releaseSurface();
        }
        stopSelf();
        // Ends the whole service process, taking the camera and all its state with it.
        System.exit(0);
        return true;
    }



    /**
     * A RemoteException, for example from a client that has gone away, is printed and the event is
     * dropped.
     */
    private final CameraChangeListener cameraChangeListener = new CameraChangeListener() {
        @Override
        public void onCameraChange(boolean removing) {
            if (remoteListener != null) {
                try {
                    remoteListener.onCameraChange(removing);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private void log(String s) {
        if (logcatCallback != null) {
            try {
                logcatCallback.log(s);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the service after a start, it does not recreate it on its own.
        return START_NOT_STICKY;
    }


    protected boolean isForeground(Bundle config) {
        // With no bundle, or no FOREGROUND key, the service stays in the background.
        if (config == null) {
            return false;
        }
        return config.getBoolean("FOREGROUND");
    }

    protected void startForegroundNotification(Bundle configuration) {
        if (!isForeground(configuration)) {
            return;
        }

        String title = null;
        Icon icon = null;
        if (configuration != null) {
            title = configuration.getString("TITLE");
            int iconId = configuration.getInt("ICON");
            // An ICON of 0 or a missing ICON means no custom icon.
            if (iconId > 0) {
                icon = Icon.createWithResource(getApplicationContext(), iconId);
            }
        }
        if (title == null) {
            title = "摄像头";
        }
        // On O and later, the system camera icon is used when no icon was supplied.
        if (icon == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            icon = Icon.createWithResource(getApplicationContext(), android.R.drawable.ic_menu_camera);
        }

        NotificationManager mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final String id = "991234";
        final int importance = NotificationManager.IMPORTANCE_MIN;
        // O and later need a channel before the notification can be posted; it is created with the
        // fixed id and minimum importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(id, "摄像头服务", importance);
            mManager.createNotificationChannel(mChannel);
        }

        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(title)   //设置通知栏标题
                .setContentText("")
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(true)
                .setVibrate(new long[]{0})
                .setSound(null)
                .setLights(0, 0, 0)
                .setDefaults(Notification.DEFAULT_ALL);
        // The channel id and the icon are applied only on O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(id);
            builder.setSmallIcon(icon);
        }
        // Q and later use the three-argument startForeground; the camera service type is set only
        // on R and later, and is 0 on Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int type = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                type = ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            }
            startForeground(1, builder.build(), type);
        } else {
            startForeground(1, builder.build());
        }
    }


    /**
     * Always runs in the foreground, whatever the bundle says, but still takes the title and icon
     * from the bundle when one is present.
     */
    public static class Foreground extends CameraService {
        @Override
        protected boolean isForeground(Bundle config) {
            return true;
        }
    }

}
