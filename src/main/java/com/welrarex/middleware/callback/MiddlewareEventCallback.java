package com.welrarex.middleware.callback;

/**
 * 所有函数默认不实现，无需在子类覆写的方法，请不要加注解
 */
public class MiddlewareEventCallback implements ModelCallback {

    public void onInit(int code) {
    }


    /**
     * Values passed as type to onLoadProgressChange.
     */
    public static final int PROGRESS_LOAD = 0;
    public static final int PROGRESS_LEARN = 1;
    public static final int PROGRESS_IMPORT = 2;

    /**
     * @param type     {@link MiddlewareEventCallback#PROGRESS_LOAD}
     *                 {@link MiddlewareEventCallback#PROGRESS_LEARN}
     *                 {@link MiddlewareEventCallback#PROGRESS_IMPORT}
     * @param progress progress 进度 百分号
     */
    public void onLoadProgressChange(int type, int progress) {

    }


    /**
     * 单个特征训练结束的回调
     *
     * @param feature 特征值
     * @param success 是否成功
     */
    public void onLearn(String feature, boolean success) {
    }

    /**
     * 在开始学习之前的
     *
     * @param batch 本次批量学习的总数
     */
    public void onPreLearn(int batch) {

    }

    /**
     * 清空特征库学习回调
     */
    public void onClearFeature() {

    }

    /**
     * @param upgradeSuccess 当其中一个模型下载成功 或者 失败的时候就会回调此方法
     *
     * @deprecated
     * @see MiddlewareEventCallback#onModelUpgrade(int)
     */
    @Deprecated
    public void onUpgradeModel(boolean upgradeSuccess) {

    }

    /**
     * Values passed as status to onModelUpgrade.
     */
    public static final int MODEL_LATEST = 0;
    public static final int MODEL_CURRENT = 1;
    public static final int MODEL_DECIDE = 2;


    /**
     * @param status 0 告诉平台的版本
     * 1 当前模型版本
     * 2 下发的升级版本
     */
    @Override
    public void onModelUpgrade(int status) {

    }

    /**
     * 更新数据成功
     *
     * @param success 是否成功
     */
    public void onUpdateStoreInfoResult(boolean success) {

    }

    /**
     * Empty default. Subclasses override only the events they need.
     */
    public void onRecognition(String[] results) {

    }

    /**
     * Empty ModelCallback default. The second parameter is named max here and isPkg in the
     * interface.
     */
    @Override
    public void onModelDownloadProgressChange(int target, int max, double progress) {

    }

    /**
     * 解绑回调
     *
     * @param success 是否成功
     * @param type    解绑类型 1:普通解绑 2:强制解绑
     */
    public void onUnbindDevice(boolean success, int type) {
    }

}
