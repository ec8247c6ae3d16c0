/*
 * Crop region that adds only constructors to XYWHArea: the copy and w/h/x/y forms go through the
 * parent's twelve-argument constructor, which fills in whichever description is missing, while the
 * corner form stores corners alone.
 */
package com.welrarex.middlewareInterface.bean;

/**
 * 切图的区域。也可以理解每一个商品的矩形选框区域（四边形选框的XYWH信息）
 */
public class CropArea extends XYWHArea {
    public CropArea() {
    }

    /**
     * Copies the twelve position fields but not areaWidth or areaHeight, which stay zero on the
     * new object.
     */
    public CropArea(XYWHArea area) {
        super(area.getW(), area.getH(), area.getX(), area.getY(), area.getTopLeftX(), area.getTopLeftY(),
                area.getTopRightX(), area.getTopRightY(), area.getBottomLeftX(), area.getBottomLeftY(),
                area.getBottomRightX(), area.getBottomRightY());
    }

    public CropArea(int w, int h, int x, int y) {
        super(w, h, x, y, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    public CropArea(int topLeftX, int topLeftY, int topRightX, int topRightY, int bottomLeftX, int bottomLeftY, int bottomRightX, int bottomRightY) {
        super(topLeftX, topLeftY, topRightX, topRightY, bottomLeftX, bottomLeftY, bottomRightX, bottomRightY);
    }

}
