/*
 * Holds a region either as an x/y origin with width and height or as four corner points, plus a
 * separate areaWidth/areaHeight pair, and carries all fourteen ints across Android Parcels. Only
 * the twelve-argument constructor fills in one description from the other when just one is given;
 * the four- and eight-argument constructors and all setters store values as passed, so the two
 * descriptions can drift apart. The emptiness checks treat all-zero values as absent, which drives
 * both that derivation and isEmpty. CropArea reaches the derivation through its copy and w/h/x/y
 * constructors.
 */
package com.welrarex.middlewareInterface.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 这是一个用于表示位置或切图区域大小的 JavaBean 类
 */

public class XYWHArea implements Parcelable {
    /*支持两种对象：
    1. XYWH 描述切图区域
    2. 四边形的 4 个顶点坐标
    */
    private int w;
    private int h;
    private int x;
    private int y;

    private int topLeftX;
    private int topLeftY;

    private int topRightX;
    private int topRightY;

    private int bottomLeftX;
    private int bottomLeftY;

    private int bottomRightX;
    private int bottomRightY;

    /**
     * Only the Parcel constructor and these fields' own setters assign them; the emptiness checks
     * ignore them.
     */
    private int areaWidth;
    private int areaHeight;

    /**
     * Reads the fourteen ints in the same order writeToParcel writes them; any added field must go
     * into both at the same position.
     */
    protected XYWHArea(Parcel in) {
        w = in.readInt();
        h = in.readInt();
        x = in.readInt();
        y = in.readInt();
        topLeftX = in.readInt();
        topLeftY = in.readInt();
        topRightX = in.readInt();
        topRightY = in.readInt();
        bottomLeftX = in.readInt();
        bottomLeftY = in.readInt();
        bottomRightX = in.readInt();
        bottomRightY = in.readInt();
        areaWidth = in.readInt();
        areaHeight = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(w);
        dest.writeInt(h);
        dest.writeInt(x);
        dest.writeInt(y);
        dest.writeInt(topLeftX);
        dest.writeInt(topLeftY);
        dest.writeInt(topRightX);
        dest.writeInt(topRightY);
        dest.writeInt(bottomLeftX);
        dest.writeInt(bottomLeftY);
        dest.writeInt(bottomRightX);
        dest.writeInt(bottomRightY);
        dest.writeInt(areaWidth);
        dest.writeInt(areaHeight);
    }

    public static final Creator<XYWHArea> CREATOR = new Creator<XYWHArea>() {
        @Override
        public XYWHArea createFromParcel(Parcel in) {
            return new XYWHArea(in);
        }

        @Override
        public XYWHArea[] newArray(int size) {
            return new XYWHArea[size];
        }
    };

    public XYWHArea() {
    }

    /**
     * Stores the box alone and leaves every corner zero; unlike the twelve-argument constructor it
     * derives nothing.
     */
    public XYWHArea(int w, int h, int x, int y) {
        this.w = w;
        this.h = h;
        this.x = x;
        this.y = y;
    }

    /**
     * Stores corners alone; w, h, x and y stay zero.
     */
    public XYWHArea(int topLeftX, int topLeftY, int topRightX, int topRightY, int bottomLeftX, int bottomLeftY, int bottomRightX, int bottomRightY) {
        this.topLeftX = topLeftX;
        this.topLeftY = topLeftY;
        this.topRightX = topRightX;
        this.topRightY = topRightY;
        this.bottomLeftX = bottomLeftX;
        this.bottomLeftY = bottomLeftY;
        this.bottomRightX = bottomRightX;
        this.bottomRightY = bottomRightY;
    }

    /**
     * Fields are assigned before the checks below because areaEmpty and coordinateEmpty read the
     * fields, not the parameters. When both or neither description is given, values are kept
     * exactly as passed.
     */
    public XYWHArea(int w, int h, int x, int y, int topLeftX, int topLeftY, int topRightX, int topRightY, int bottomLeftX, int bottomLeftY, int bottomRightX, int bottomRightY) {
        this.w = w;
        this.h = h;
        this.x = x;
        this.y = y;

        this.topLeftX = topLeftX;
        this.topLeftY = topLeftY;
        this.topRightX = topRightX;
        this.topRightY = topRightY;
        this.bottomLeftX = bottomLeftX;
        this.bottomLeftY = bottomLeftY;
        this.bottomRightX = bottomRightX;
        this.bottomRightY = bottomRightY;

        // 只给了其中一种描述时，由它推算出另一种
        if (areaEmpty() && !coordinateEmpty()){
            // Corners to box: TL(10,20), TR(50,20), BL(10,80), BR(50,80) give w=40, h=60, x=10,
            // y=20. Height is taken from topRightY, so for a tilted shape it depends on the
            // top-right corner.
            this.w = bottomRightX - topLeftX;
            this.h = bottomRightY - topRightY;
            this.x = topLeftX;
            this.y = topLeftY;
        }else if (coordinateEmpty() && !areaEmpty()){
            // Box to corners: x=10, y=20, w=40, h=60 give TL(10,20), TR(50,20), BL(10,80),
            // BR(50,80).
            this.topLeftX = x;
            this.topLeftY = y;

            this.topRightX = x + w;
            this.topRightY = y;

            this.bottomLeftX = x;
            this.bottomLeftY = y + h;

            this.bottomRightX = x + w;
            this.bottomRightY = y + h;
        }
    }

    public int getW() {
        return w;
    }

    /**
     * Like every setter here, this changes one value only and never recomputes the other
     * description.
     */
    public void setW(int w) {
        this.w = w;
    }

    public int getH() {
        return h;
    }

    public void setH(int h) {
        this.h = h;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getAreaWidth() {
        return areaWidth;
    }

    public void setAreaWidth(int areaWidth) {
        this.areaWidth = areaWidth;
    }

    public int getAreaHeight() {
        return areaHeight;
    }

    public void setAreaHeight(int areaHeight) {
        this.areaHeight = areaHeight;
    }

    public int getTopLeftX() {
        return topLeftX;
    }

    public void setTopLeft(int topLeftX, int topLeftY) {
        this.topLeftX = topLeftX;
        this.topLeftY = topLeftY;
    }

    public int getTopLeftY() {
        return topLeftY;
    }

    public int getTopRightX() {
        return topRightX;
    }

    public void setTopRight(int topRightX, int topRightY) {
        this.topRightX = topRightX;
        this.topRightY = topRightY;
    }

    public int getTopRightY() {
        return topRightY;
    }

    public int getBottomLeftX() {
        return bottomLeftX;
    }

    public void setBottomLeft(int bottomLeftX, int bottomLeftY) {
        this.bottomLeftX = bottomLeftX;
        this.bottomLeftY = bottomLeftY;
    }

    public int getBottomLeftY() {
        return bottomLeftY;
    }

    public int getBottomRightX() {
        return bottomRightX;
    }

    public void setBottomRight(int bottomRightX, int bottomRightY) {
        this.bottomRightX = bottomRightX;
        this.bottomRightY = bottomRightY;
    }

    public int getBottomRightY() {
        return bottomRightY;
    }

    /**
     * True only when w, h and all eight corner values are zero; x, y, areaWidth and areaHeight are
     * ignored, so a zero-size box at x=5 still counts as empty.
     */
    public boolean isEmpty() {
        return areaEmpty() && coordinateEmpty();
    }

    /**
     * Empty only when both w and h are zero, so w=0 with h=5 is not empty and prevents derivation
     * from corners.
     */
    private boolean areaEmpty() {
        return w == 0 && h == 0;
    }

    /**
     * A single nonzero corner value makes the corner description non-empty.
     */
    private boolean coordinateEmpty() {
        return topLeftX == 0 && topLeftY == 0
                && topRightX == 0 && topRightY == 0
                && bottomLeftX == 0 && bottomLeftY == 0
                && bottomRightX == 0 && bottomRightY == 0;
    }

    @Override
    public String toString() {
        return "XYWHArea{" +
                "w=" + w +
                ", h=" + h +
                ", x=" + x +
                ", y=" + y +
                ", topLeftX=" + topLeftX +
                ", topLeftY=" + topLeftY +
                ", topRightX=" + topRightX +
                ", topRightY=" + topRightY +
                ", bottomLeftX=" + bottomLeftX +
                ", bottomLeftY=" + bottomLeftY +
                ", bottomRightX=" + bottomRightX +
                ", bottomRightY=" + bottomRightY +
                ", areaWidth=" + areaWidth +
                ", areaHeight=" + areaHeight +
                '}';
    }
}
