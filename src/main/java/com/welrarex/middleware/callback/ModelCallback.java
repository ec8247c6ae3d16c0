package com.welrarex.middleware.callback;

/**
 * Model update notifications. MiddlewareEventCallback supplies empty bodies for both methods.
 */
public interface ModelCallback {

    /**
     * @param modelVersion 模型版本
     * @params modelVersion 0 告诉平台的版本
     * 1 当前模型版本
     * 2 下发的升级版本
     */

    void onModelUpgrade(int modelVersion);

    /**
     * @param target            0 糖网模型  1 白内障眼底模型 2 青光眼模型
     * @param progress          进度
     */
    void onModelDownloadProgressChange(int target, int isPkg, double progress);


}
