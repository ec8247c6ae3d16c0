/*
 * Declares the events a bound client receives after registering through
 * IMiddlewareService.registerCallback. Its first eight methods match the names and argument types
 * of the events Middleware sends its listeners, and onCameraChange adds the camera's on/off state.
 */
package com.welrarex.middleware;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * A bound client's listener, registered through IMiddlewareService.registerCallback: Middleware's
 * events (see MiddlewareEventCallback) and the camera's changes.
 */
public interface RemoteCallback extends IInterface {

    void onInit(int code) throws RemoteException;

    void onClearFeature() throws RemoteException;

    void onLoadProgressChange(int type, int progress) throws RemoteException;

    void onUnbindDevice(boolean result, int code) throws RemoteException;

    void onPreLearn(int batch) throws RemoteException;

    void onUpdateStoreInfoResult(boolean result) throws RemoteException;

    void onRecognition(String[] results) throws RemoteException;

    void onUpgradeModel(boolean success) throws RemoteException;

    void onCameraChange(boolean on) throws RemoteException;
}
