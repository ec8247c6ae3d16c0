/*
 * Holds one box: a sku string, top and bottom X/Y coordinates, an index, a boolean flag and two
 * confidence values, with plain getters and setters. Instances are mutable, so a Box used as a
 * hash key must not be changed while stored. equals and hashCode both cover all nine fields, and
 * both are final, so subclasses cannot change value equality.
 */
package com.welrarex.middlewareInterface;

public class Box {

    private String sku;
    private float topX;
    private float topY;
    private float bottomX;
    private float bottomY;
    private int index;
    private boolean exceptionClass;
    private double boxConfidence;
    private double recConfidence;

    public Box(String sku, float topX, float topY, float bottomX, float bottomY, int index, boolean exceptionClass, double boxConfidence, double recConfidence) {
        this.sku = sku;
        this.topX = topX;
        this.topY = topY;
        this.bottomX = bottomX;
        this.bottomY = bottomY;
        this.index = index;
        this.exceptionClass = exceptionClass;
        this.boxConfidence = boxConfidence;
        this.recConfidence = recConfidence;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public float getTopX() {
        return topX;
    }

    public void setTopX(float topX) {
        this.topX = topX;
    }

    public float getTopY() {
        return topY;
    }

    public void setTopY(float topY) {
        this.topY = topY;
    }

    public float getBottomX() {
        return bottomX;
    }

    public void setBottomX(float bottomX) {
        this.bottomX = bottomX;
    }

    public float getBottomY() {
        return bottomY;
    }

    public void setBottomY(float bottomY) {
        this.bottomY = bottomY;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isExceptionClass() {
        return exceptionClass;
    }

    public void setExceptionClass(boolean exceptionClass) {
        this.exceptionClass = exceptionClass;
    }

    public double getBoxConfidence() {
        return boxConfidence;
    }

    public void setBoxConfidence(double boxConfidence) {
        this.boxConfidence = boxConfidence;
    }

    public double getRecConfidence() {
        return recConfidence;
    }

    public void setRecConfidence(double recConfidence) {
        this.recConfidence = recConfidence;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Using getClass rather than instanceof means a subclass instance never equals a plain
        // Box.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Box box = (Box) o;

        // Float.compare is used instead of ==, so NaN equals NaN but 0.0f and -0.0f differ.
        if (Float.compare(box.topX, topX) != 0) {
            return false;
        }

        if (Float.compare(box.topY, topY) != 0) {
            return false;
        }

        if (Float.compare(box.bottomX, bottomX) != 0) {
            return false;
        }

        if (Float.compare(box.bottomY, bottomY) != 0) {
            return false;
        }

        if (index != box.index) {
            return false;
        }

        if (exceptionClass != box.exceptionClass) {
            return false;
        }

        if (Double.compare(box.boxConfidence, boxConfidence) != 0) {
            return false;
        }

        if (Double.compare(box.recConfidence, recConfidence) != 0) {
            return false;
        }

        // Two null skus count as equal.
        return sku != null ? sku.equals(box.sku) : box.sku == null;
    }

    @Override
    public final int hashCode() {
        int result;
        long temp;

        result = sku != null ? sku.hashCode() : 0;
        // Both zeros hash to 0 here because -0.0f == +0.0f. Since equals tells them apart, two
        // unequal boxes may share a hash, which the hash contract allows.
        result = 31 * result + (topX != +0.0f ? Float.floatToIntBits(topX) : 0);
        result = 31 * result + (topY != +0.0f ? Float.floatToIntBits(topY) : 0);
        result = 31 * result + (bottomX != +0.0f ? Float.floatToIntBits(bottomX) : 0);
        result = 31 * result + (bottomY != +0.0f ? Float.floatToIntBits(bottomY) : 0);
        result = 31 * result + index;
        result = 31 * result + (exceptionClass ? 1 : 0);
        temp = Double.doubleToLongBits(boxConfidence);
        // Folds the 64-bit pattern of each double into an int by XORing its high and low halves.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(recConfidence);
        result = 31 * result + (int) (temp ^ (temp >>> 32));

        return result;
    }
}
