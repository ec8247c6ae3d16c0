package com.welrarex.middleware.callback;

/**
 * Registered with NativeBridge.NativeSetInitCallback; the engine reports its loading through it.
 */
public interface InitCallback {

    /**
     * @param type     {@link MiddlewareEventCallback#PROGRESS_LOAD} and the other PROGRESS_ values
     * @param progress 进度 百分号
     */
    void onLoadProgressChange(int type, int progress);
}
