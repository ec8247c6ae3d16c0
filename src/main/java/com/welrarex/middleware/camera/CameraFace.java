package com.welrarex.middleware.camera;

/**
 * 摄像头前后关系
 */
public interface CameraFace {

    /**
     * 鱼眼摄像头
     */
    int BACK = -1;
    /**
     * 人脸摄像头
     */
    int FRONT = 1;

    /**
     * 只打开背板摄像头 0
     */
    int ONLY_BACK = -2;
    /**
     * 只打开人脸摄像头 1
     */
    int ONLY_FRONT = 2;

    /**
     * 根据当前业务自动切换
     */
    int AUTO = 0;
}
