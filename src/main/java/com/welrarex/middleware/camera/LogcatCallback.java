/*
 * Declares a one-method Binder callback that carries a log line, with Stub receiving it and Proxy
 * sending it. A call writes the interface token and then the message; the reply carries only the
 * exception header.
 */
package com.welrarex.middleware.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Carries camera log lines back from CameraService, which may run in its own process.
 */
public interface LogcatCallback extends IInterface {

    void log(String message) throws RemoteException;

    abstract class Stub extends Binder implements LogcatCallback {
        /**
         * Must match on both sides; enforceInterface rejects a transaction whose token differs.
         */
        private static final String DESCRIPTOR = "com.welrarex.middleware.camera.LogcatCallback";
        static final int TRANSACTION_log = 1;

        public Stub() {
            // In process, asInterface returns this object itself.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process this returns the Stub itself; otherwise it wraps the binder in a
         * Proxy. A null binder gives null.
         */
        public static LogcatCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof LogcatCallback ? (LogcatCallback) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Any other code goes to Binder's default handling.
            if (code == TRANSACTION_log) {
                data.enforceInterface(DESCRIPTOR);
                this.log(data.readString());
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements LogcatCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void log(String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(message);
                    // A two-way call: it blocks until the receiver has handled the message, and
                    // readException rethrows any exception the receiver reported.
                    remote.transact(TRANSACTION_log, data, reply, 0);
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
