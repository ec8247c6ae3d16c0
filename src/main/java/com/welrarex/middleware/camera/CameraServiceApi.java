/*
 * Declares the camera calls that CameraService exposes over Binder. Stub unpacks incoming
 * transactions on the service side, and Proxy packs them on the client side. Every transaction
 * starts with the interface token, followed by the arguments in the order the method declares
 * them, and Stub must read them in the same order Proxy writes them. Every reply starts with the
 * exception header and then carries one int. GET_SURFACE is an exception: its reply carries a null
 * flag and a parcelled Surface. GET_BYTE_BUFFER is the other: its reply carries a byte array. Void
 * calls still answer 0, which Proxy reads and discards.
 */
package com.welrarex.middleware.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

/**
 * The binder CameraService returns: the ICamera calls of ServiceCamera, carried to the camera in
 * the service. Codes are the position of each method below, starting at 1.
 */
public interface CameraServiceApi extends IInterface {

    /**
     * Arguments travel in declared order: the surface as a null flag plus its parcel, then the six
     * ints, then tag.
     */
    void open(Surface surface, int vid, int pid, int rule, int brightness, int api, int mode, String tag) throws RemoteException;

    /**
     * needClean travels as an int, 1 for true and 0 for false.
     */
    boolean setPreviewDisplay(Surface surface, boolean needClean) throws RemoteException;

    /**
     * The listener travels as a binder; a null listener travels as a null binder and reaches the
     * service as null.
     */
    void setRemoteListener(RemoteCameraChangeListener listener) throws RemoteException;

    void setLogcatCallback(LogcatCallback callback) throws RemoteException;

    Surface getSurface() throws RemoteException;

    void setCameraSize(int w, int h) throws RemoteException;

    void close() throws RemoteException;

    int getPreviewWidth() throws RemoteException;

    int getPreviewHeight() throws RemoteException;

    /**
     * The newest frame, or null, copied across as a byte array.
     */
    byte[] getByteBuffer() throws RemoteException;

    boolean isValid() throws RemoteException;

    void setBrightness(int brightness) throws RemoteException;

    int getBrightness() throws RemoteException;

    void setZoom(int zoom) throws RemoteException;

    int getZoom() throws RemoteException;

    int getMaxZoom() throws RemoteException;

    boolean setRotation(int rotation) throws RemoteException;

    int getRotation() throws RemoteException;

    void removePreviewDisplay(Surface surface) throws RemoteException;

    /**
     * Service-side base: a subclass implements the methods, and onTransact turns each transaction
     * into a call on them.
     */
    abstract class Stub extends Binder implements CameraServiceApi {
        /**
         * The token Proxy writes must equal the one Stub checks, or enforceInterface rejects the
         * call.
         */
        private static final String DESCRIPTOR = "com.welrarex.middleware.camera.CameraServiceApi";
        /**
         * Codes run contiguously from 1 to 19; the range check in onTransact uses OPEN and
         * REMOVE_PREVIEW_DISPLAY as its bounds.
         */
        static final int OPEN = 1, SET_PREVIEW_DISPLAY = 2, SET_REMOTE_LISTENER = 3, SET_LOGCAT_CALLBACK = 4,
                GET_SURFACE = 5, SET_CAMERA_SIZE = 6, CLOSE = 7, GET_PREVIEW_WIDTH = 8, GET_PREVIEW_HEIGHT = 9,
                GET_BYTE_BUFFER = 10, IS_VALID = 11, SET_BRIGHTNESS = 12, GET_BRIGHTNESS = 13, SET_ZOOM = 14,
                GET_ZOOM = 15, GET_MAX_ZOOM = 16, SET_ROTATION = 17, GET_ROTATION = 18, REMOVE_PREVIEW_DISPLAY = 19;

        public Stub() {
            // In process, asInterface returns this object itself.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process, queryLocalInterface finds the Stub and calls go straight to it;
         * otherwise a Proxy parcels each call over the binder. A null binder gives null.
         */
        public static CameraServiceApi asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof CameraServiceApi ? (CameraServiceApi) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes outside 1..19, such as the framework's own interface queries, go to Binder's
            // default handling.
            if (code < OPEN || code > REMOVE_PREVIEW_DISPLAY) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the token written by the caller differs from
            // DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            int value = 0;
            boolean answer = false;
            switch (code) {
                case OPEN:
                    // Java evaluates arguments left to right, so the reads follow Proxy's writes:
                    // surface, vid, pid, rule, brightness, api, mode, tag.
                    open(readSurface(data), data.readInt(), data.readInt(), data.readInt(), data.readInt(),
                            data.readInt(), data.readInt(), data.readString());
                    break;
                case SET_PREVIEW_DISPLAY:
                    answer = setPreviewDisplay(readSurface(data), data.readInt() != 0);
                    break;
                case SET_REMOTE_LISTENER:
                    // A null binder becomes a null listener.
                    setRemoteListener(RemoteCameraChangeListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case SET_LOGCAT_CALLBACK:
                    setLogcatCallback(LogcatCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case GET_SURFACE:
                    // Returns early because this reply holds a surface rather than the trailing
                    // int.
                    reply.writeNoException();
                    writeSurface(reply, getSurface());
                    return true;
                case SET_CAMERA_SIZE:
                    setCameraSize(data.readInt(), data.readInt());
                    break;
                case CLOSE:
                    close();
                    break;
                case GET_PREVIEW_WIDTH:
                    value = getPreviewWidth();
                    break;
                case GET_PREVIEW_HEIGHT:
                    value = getPreviewHeight();
                    break;
                case GET_BYTE_BUFFER:
                    byte[] frame = getByteBuffer();
                    // Same early return for the array; a null frame is written as a null array.
                    reply.writeNoException();
                    reply.writeByteArray(frame);
                    return true;
                case IS_VALID:
                    answer = isValid();
                    break;
                case SET_BRIGHTNESS:
                    setBrightness(data.readInt());
                    break;
                case GET_BRIGHTNESS:
                    value = getBrightness();
                    break;
                case SET_ZOOM:
                    setZoom(data.readInt());
                    break;
                case GET_ZOOM:
                    value = getZoom();
                    break;
                case GET_MAX_ZOOM:
                    value = getMaxZoom();
                    break;
                case SET_ROTATION:
                    answer = setRotation(data.readInt());
                    break;
                case GET_ROTATION:
                    value = getRotation();
                    break;
                // Given the range check above, only REMOVE_PREVIEW_DISPLAY reaches here.
                default:
                    removePreviewDisplay(readSurface(data));
                    break;
            }
            // A true boolean is sent as 1; otherwise value is sent, which stays 0 for false
            // booleans and for void calls.
            reply.writeNoException();
            // Every other call answers one int; a boolean travels as 0/1.
            reply.writeInt(answer ? 1 : value);
            return true;
        }

        /**
         * A zero flag means null; any other flag means a Surface parcel follows.
         */
        static Surface readSurface(Parcel parcel) {
            return parcel.readInt() != 0 ? Surface.CREATOR.createFromParcel(parcel) : null;
        }

        static void writeSurface(Parcel parcel, Surface surface) {
            // Mirrors readSurface: flag 0 alone for null, or flag 1 followed by the surface.
            if (surface == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                surface.writeToParcel(parcel, 0);
            }
        }

        /**
         * Client-side half: each method parcels its arguments, sends them and reads the answer.
         */
        private static class Proxy implements CameraServiceApi {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel start() {
                Parcel data = Parcel.obtain();
                // The token must come first, because Stub checks it before reading any argument.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Sends data (recycled here) and returns the reply, past its exception header; the
             * caller reads and recycles it.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make a two-way call that blocks until the service replies.
                    remote.transact(code, data, reply, 0);
                    // Throws here when the service side wrote an exception in place of a result.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // On failure the reply is recycled here, since no caller will receive it; on
                    // success the caller owns it.
                    reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is recycled whether or not the call succeeded.
                    data.recycle();
                }
            }

            /**
             * Reads the single int answer and recycles the reply.
             */
            private int callInt(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                int value = reply.readInt();
                reply.recycle();
                return value;
            }

            private int callInt(int code) throws RemoteException {
                return callInt(code, start());
            }

            /**
             * Setter form: one int argument goes out, and the answer is read and dropped.
             */
            private void callInt(int code, int arg) throws RemoteException {
                Parcel data = start();
                data.writeInt(arg);
                callInt(code, data);
            }

            @Override
            public void open(Surface surface, int vid, int pid, int rule, int brightness, int api, int mode, String tag) throws RemoteException {
                Parcel data = start();
                writeSurface(data, surface);
                data.writeInt(vid);
                data.writeInt(pid);
                data.writeInt(rule);
                data.writeInt(brightness);
                data.writeInt(api);
                data.writeInt(mode);
                data.writeString(tag);
                // The 0 answer of a void call is ignored.
                callInt(OPEN, data);
            }

            @Override
            public boolean setPreviewDisplay(Surface surface, boolean needClean) throws RemoteException {
                Parcel data = start();
                writeSurface(data, surface);
                data.writeInt(needClean ? 1 : 0);
                // The int answer turns back into a boolean: nonzero is true.
                return callInt(SET_PREVIEW_DISPLAY, data) != 0;
            }

            @Override
            public void setRemoteListener(RemoteCameraChangeListener listener) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(listener == null ? null : listener.asBinder());
                callInt(SET_REMOTE_LISTENER, data);
            }

            @Override
            public void setLogcatCallback(LogcatCallback callback) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(callback == null ? null : callback.asBinder());
                callInt(SET_LOGCAT_CALLBACK, data);
            }

            @Override
            public Surface getSurface() throws RemoteException {
                // The reply holds the surface flag and parcel instead of an int.
                Parcel reply = call(GET_SURFACE, start());
                Surface surface = readSurface(reply);
                reply.recycle();
                return surface;
            }

            @Override
            public void setCameraSize(int w, int h) throws RemoteException {
                // Width goes before height, the order Stub reads them in.
                Parcel data = start();
                data.writeInt(w);
                data.writeInt(h);
                callInt(SET_CAMERA_SIZE, data);
            }

            @Override
            public void close() throws RemoteException {
                callInt(CLOSE);
            }

            @Override
            public int getPreviewWidth() throws RemoteException {
                return callInt(GET_PREVIEW_WIDTH);
            }

            @Override
            public int getPreviewHeight() throws RemoteException {
                return callInt(GET_PREVIEW_HEIGHT);
            }

            @Override
            public byte[] getByteBuffer() throws RemoteException {
                Parcel reply = call(GET_BYTE_BUFFER, start());
                // A null array written by the service comes back as null.
                byte[] frame = reply.createByteArray();
                reply.recycle();
                return frame;
            }

            @Override
            public boolean isValid() throws RemoteException {
                return callInt(IS_VALID) != 0;
            }

            @Override
            public void setBrightness(int brightness) throws RemoteException {
                callInt(SET_BRIGHTNESS, brightness);
            }

            @Override
            public int getBrightness() throws RemoteException {
                return callInt(GET_BRIGHTNESS);
            }

            @Override
            public void setZoom(int zoom) throws RemoteException {
                callInt(SET_ZOOM, zoom);
            }

            @Override
            public int getZoom() throws RemoteException {
                return callInt(GET_ZOOM);
            }

            @Override
            public int getMaxZoom() throws RemoteException {
                return callInt(GET_MAX_ZOOM);
            }

            @Override
            public boolean setRotation(int rotation) throws RemoteException {
                Parcel data = start();
                data.writeInt(rotation);
                return callInt(SET_ROTATION, data) != 0;
            }

            @Override
            public int getRotation() throws RemoteException {
                return callInt(GET_ROTATION);
            }

            @Override
            public void removePreviewDisplay(Surface surface) throws RemoteException {
                Parcel data = start();
                writeSurface(data, surface);
                callInt(REMOVE_PREVIEW_DISPLAY, data);
            }
        }
    }
}
