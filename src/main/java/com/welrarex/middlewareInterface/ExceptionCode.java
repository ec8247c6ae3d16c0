/*
 * Integer result codes where 0 means no error and each other value names one failure kind. Every
 * value from 0 to 14 is used exactly once, so a new code needs 15 or above to stay distinct.
 */
package com.welrarex.middlewareInterface;

public final class ExceptionCode {
    /**
     * 无异常
     */
    public static final int Exception_Not = 0;
    /**
     * 已过期
     */
    public static final int Exception_Expire = 1;
    /**
     * token错误
     */
    public static final int Exception_Token = 2;
    /**
     * 设备信息异常
     */
    public static final int Exception_DeviceInfo = 3;
    /**
     * 服务器错误
     */
    public static final int Exception_Server = 4;
    /**
     * 内部错误
     */
    public static final int Exception_Internal = 5;
    /**
     * 不支持
     */
    public static final int Exception_Not_Support = 6;
    /**
     * 无效码
     */
    public static final int Exception_InvalidCode = 7;
    /**
     * Codes 8 and 9 have no description beside their names but still hold their own unique values.
     */
    public static final int Exception_Internal2 = 8;
    public static final int Exception_Internal3 = 9;
    /**
     * 下载失败
     */
    public static final int Error_Download = 10;
    /**
     * 校验失败
     */
    public static final int Error_Check = 11;
    /**
     * 系统时间异常
     */
    public static final int Error_Time = 12;
    /**
     * 不一致
     */
    public static final int Error_Inconsistent = 13;
    /**
     * 非联网
     */
    public static final int Exception_Offline = 14;
}
