/*
 * Parcelable argument bundle carrying a weight reading, a steady flag and four tuning values, with
 * defaults that survive only when built by the no-arg constructor. The parcel constructor and
 * writeToParcel move the six fields in one fixed order, writing booleans as single bytes.
 */
package com.welrarex.middlewareInterface.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class IsReadyStateArg implements Parcelable {

    private float weight;
    private boolean isSteady;
    /**
     * Defaults false, true, 120 and 20 hold for new IsReadyStateArg(); an instance read from a
     * Parcel has every one overwritten from the stream.
     */
    private boolean recAfterSteady = false;
    private boolean startFromZero = true;
    private int maxCheckTime = 120;
    private int minRecWeight = 20;

    public IsReadyStateArg() {
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public boolean isSteady() {
        return isSteady;
    }

    public void setSteady(boolean steady) {
        isSteady = steady;
    }

    public boolean isRecAfterSteady() {
        return recAfterSteady;
    }

    public void setRecAfterSteady(boolean recAfterSteady) {
        this.recAfterSteady = recAfterSteady;
    }

    public boolean isStartFromZero() {
        return startFromZero;
    }

    public void setStartFromZero(boolean startFromZero) {
        this.startFromZero = startFromZero;
    }

    public int getMaxCheckTime() {
        return maxCheckTime;
    }

    public void setMaxCheckTime(int maxCheckTime) {
        this.maxCheckTime = maxCheckTime;
    }

    public int getMinRecWeight() {
        return minRecWeight;
    }

    public void setMinRecWeight(int minRecWeight) {
        this.minRecWeight = minRecWeight;
    }


    /**
     * Reads a float, three boolean bytes (any nonzero byte is true) and two ints; the order must
     * stay in step with writeToParcel or later fields are read shifted.
     */
    protected IsReadyStateArg(Parcel in) {
        weight = in.readFloat();
        isSteady = in.readByte() != 0;
        recAfterSteady = in.readByte() != 0;
        startFromZero = in.readByte() != 0;
        maxCheckTime = in.readInt();
        minRecWeight = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding or reordering a field here needs the same change in the Parcel constructor, since
        // the stream carries no field names.
        dest.writeFloat(weight);
        dest.writeByte((byte) (isSteady ? 1 : 0));
        dest.writeByte((byte) (recAfterSteady ? 1 : 0));
        dest.writeByte((byte) (startFromZero ? 1 : 0));
        dest.writeInt(maxCheckTime);
        dest.writeInt(minRecWeight);
    }

    /**
     * Required by Parcelable so a receiving side can rebuild single instances and arrays through
     * the parcel constructor.
     */
    public static final Creator<IsReadyStateArg> CREATOR = new Creator<IsReadyStateArg>() {
        @Override
        public IsReadyStateArg createFromParcel(Parcel in) {
            return new IsReadyStateArg(in);
        }

        @Override
        public IsReadyStateArg[] newArray(int size) {
            return new IsReadyStateArg[size];
        }
    };
}
