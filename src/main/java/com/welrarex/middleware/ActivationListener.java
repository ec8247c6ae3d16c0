package com.welrarex.middleware;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * A bound client's listener for the result of activateDevice (see IActivityCallbackStub).
 */
public interface ActivationListener extends IInterface {

    void onActive(int result) throws RemoteException;
}
