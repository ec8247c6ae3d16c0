/*
 * Contract for raw image bytes: getDataType returns one of the channel-count constants 1 to 4,
 * getColorType returns a ColorConversionCodes value, and release drops the data.
 */
package com.welrarex.middleware.image;

public interface ImageData {
    /**
     * 8位无符号1通道数据
     */
    int DataType_8UC1 = 1;

    /**
     * 8位无符号2通道数据
     */
    int DataType_8UC2 = 2;

    /**
     * 8位无符号3通道数据
     */
    int DataType_8UC3 = 3;

    /**
     * 8位无符号4通道数据
     */
    int DataType_8UC4 = 4;

    /**
     * 返回byte数组
     */
    byte[] getData();

    int getDataType();

    int getColorType();

    int getWidth();

    int getHeight();

    void release();
}
