/*
 * Base for request listeners: subclasses must implement onResponse and onError, while onStart and
 * onFinish do nothing by default and shouldRetry returns false.
 */
package com.welrarex.middleware.network;

import java.util.Map;

/**
 * 请求回调
 */
public abstract class RequestCallback<T> {

    public void onStart() {
    }

    public void onFinish() {
    }

    public abstract void onResponse(T response, Map headerField);

    public abstract void onError(String url, RequestResult result);

    /**
     * 是否需要重连
     */
    public boolean shouldRetry() {
        return false;
    }
}
