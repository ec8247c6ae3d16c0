/*
 * Declares a one-method Binder callback for camera on/off changes, with Stub receiving them and
 * Proxy sending them. A call writes the interface token and then the state as an int; the reply
 * holds only the exception header.
 */
package com.welrarex.middleware.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Carries camera changes back from CameraService, which may run in its own process.
 */
public interface RemoteCameraChangeListener extends IInterface {

    void onCameraChange(boolean on) throws RemoteException;

    abstract class Stub extends Binder implements RemoteCameraChangeListener {
        /**
         * Must match on both sides; enforceInterface rejects a transaction whose token differs.
         */
        private static final String DESCRIPTOR = "com.welrarex.middleware.camera.RemoteCameraChangeListener";
        static final int TRANSACTION_onCameraChange = 1;

        public Stub() {
            // In process, asInterface returns this object itself.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process this returns the Stub itself; otherwise it wraps the binder in a
         * Proxy. A null binder gives null.
         */
        public static RemoteCameraChangeListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof RemoteCameraChangeListener ? (RemoteCameraChangeListener) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onCameraChange) {
                data.enforceInterface(DESCRIPTOR);
                // Any nonzero int reads as true, matching the 1 or 0 that Proxy writes.
                this.onCameraChange(data.readInt() != 0);
                reply.writeNoException();
                return true;
            }
            // Any other code goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements RemoteCameraChangeListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onCameraChange(boolean on) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(on ? 1 : 0);
                    // Blocks until the listener returns; readException rethrows any exception the
                    // listener reported.
                    remote.transact(TRANSACTION_onCameraChange, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are recycled even when the call throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
