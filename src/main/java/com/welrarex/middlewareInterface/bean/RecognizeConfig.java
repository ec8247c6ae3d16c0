/*
 * Parcelable recognition setting made of a top_k count and two flags, with shared preset instances
 * for common choices. The presets are ordinary mutable objects, so calling a setter on one, such
 * as DEFAULT, changes it for every caller that uses that preset. Parceling writes top_k as an int
 * and the flags as bytes in a fixed order.
 */
package com.welrarex.middlewareInterface.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class RecognizeConfig implements Parcelable {

    /**
     * Leaves top_k at 0 and both flags false until the setters are used.
     */
    public RecognizeConfig() {
    }

    public RecognizeConfig(int top_k, boolean sv, boolean accurate) {
        this.top_k = top_k;
        this.sv = sv;
        this.accurate = accurate;
    }


    /**
     * Four results with sv on and accurate off; TOP3, TOP5 and TOP10 below keep both flags off and
     * differ only in top_k.
     */
    public final static RecognizeConfig DEFAULT = new RecognizeConfig(4, true, false);

    /**
     * 精确模式: 多候选, 返回4个结果
     */
    @Deprecated
    public final static RecognizeConfig ACCURATE = new RecognizeConfig(4, true, true);
    public final static RecognizeConfig TOP3 = new RecognizeConfig(3, false, false);
    public final static RecognizeConfig TOP5 = new RecognizeConfig(5, false, false);
    public final static RecognizeConfig TOP10 = new RecognizeConfig(10, false, false);


    /**
     * Package-private, so classes in this package can change them without going through the
     * setters.
     */
    int top_k;
    boolean sv;
    boolean accurate;

    /**
     * Reads top_k, then sv, then accurate, matching writeToParcel; a nonzero byte means true.
     */
    protected RecognizeConfig(Parcel in) {
        top_k = in.readInt();
        sv = in.readByte() != 0;
        accurate = in.readByte() != 0;
    }

    public int getTop_k() {
        return top_k;
    }

    public void setTop_k(int top_k) {
        this.top_k = top_k;
    }

    public boolean isSv() {
        return sv;
    }

    public void setSv(boolean sv) {
        this.sv = sv;
    }

    public boolean isAccurate() {
        return accurate;
    }

    public void setAccurate(boolean accurate) {
        this.accurate = accurate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(top_k);
        dest.writeByte((byte) (sv ? 1 : 0));
        dest.writeByte((byte) (accurate ? 1 : 0));
    }

    public static final Creator<RecognizeConfig> CREATOR = new Creator<RecognizeConfig>() {
        @Override
        public RecognizeConfig createFromParcel(Parcel in) {
            return new RecognizeConfig(in);
        }

        @Override
        public RecognizeConfig[] newArray(int size) {
            return new RecognizeConfig[size];
        }
    };
}
