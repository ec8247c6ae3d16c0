/*
 * Binder bridge for an activation result. The local stub receives a transaction and forwards its
 * int result to the wrapped ActiveCallback, while the nested Proxy sends that same transaction to
 * a remote binder. Both ends identify the interface by one descriptor string, which the stub
 * checks on each call, so it must match the remote side. asInterface returns the local object when
 * the binder lives in this process and a Proxy otherwise.
 */
package com.welrarex.middlewareInterface;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.welrarex.middleware.ActivationListener;
import com.welrarex.middleware.callback.ActiveCallback;

public class IActivityCallbackStub extends Binder implements ActivationListener {
    private static final String DESCRIPTOR = "com.welrarex.middleware.IActiveCallback";
    static final int TRANSACTION_onActive = 1;
    private final ActiveCallback activeCallback;

    public IActivityCallbackStub(ActiveCallback activeCallback) {
        this.activeCallback = activeCallback;
        // Registers this object under the descriptor so queryLocalInterface in asInterface can
        // return it directly within the same process.
        this.attachInterface(this, DESCRIPTOR);
    }

    @Override
    public void onActive(int result) {
        this.activeCallback.onActive(result);
    }
    
    public static ActivationListener asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        } else {
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ActivationListener ? (ActivationListener)iin : new Proxy(obj);
        }
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch(code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_onActive:
                // Rejects a parcel whose interface token does not match the descriptor before
                // reading the int result.
                data.enforceInterface(DESCRIPTOR);
                this.onActive(data.readInt());
                reply.writeNoException();
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }

    private static class Proxy implements ActivationListener {
        private IBinder mRemote;
        public static ActivationListener sDefaultImpl;

        Proxy(IBinder remote) {
            this.mRemote = remote;
        }

        public IBinder asBinder() {
            return this.mRemote;
        }

        public String getInterfaceDescriptor() {
            return DESCRIPTOR;
        }

        public void onActive(int result) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeInt(result);
                // Flags 0 make this a two-way call that waits for the reply. A false return means
                // the remote did not handle the code, and the default implementation, when set, is
                // called instead.
                boolean _status = this.mRemote.transact(TRANSACTION_onActive, _data, _reply, 0);
                if (!_status && IActivityCallbackStub.getDefaultImpl() != null) {
                    IActivityCallbackStub.getDefaultImpl().onActive(result);
                    return;
                }

                // Rethrows any exception the remote side wrote into the reply.
                _reply.readException();
            } finally {
                _reply.recycle();
                _data.recycle();
            }

        }
    }

    public IBinder asBinder() {
        return this;
    }
    
    /**
     * The default implementation can be set only once. A null argument returns false and leaves it
     * unset, while any call after one has been set throws IllegalStateException.
     */
    public static boolean setDefaultImpl(ActivationListener impl) {
        if (Proxy.sDefaultImpl == null) {
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        } else {
            throw new IllegalStateException("setDefaultImpl() called twice");
        }
        return false;
    }

    public static ActivationListener getDefaultImpl() {
        return IActivityCallbackStub.Proxy.sDefaultImpl;
    }

}
