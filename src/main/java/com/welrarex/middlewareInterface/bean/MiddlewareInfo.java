/*
 * Parcelable record of a version, expiry time, device serial, probation flag, model version,
 * activation code and the raw JSON they came with. Nothing here parses json; callers fill each
 * field through setters. Activation status is not stored but computed from expireTime against the
 * current clock on every call.
 */
package com.welrarex.middlewareInterface.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class MiddlewareInfo implements Parcelable {

    private String ver;
    private long expireTime;
    private String deviceSerial;
    private boolean probation;
    private String modelVersion;
    private String activationCode;
    /**
     * 原始json
     */
    private String json;

    /**
     * Reads seven values in the exact order writeToParcel writes them; probation travels as one
     * byte, nonzero meaning true. Parcel string reads give back null where null was written, so
     * unset strings stay null across the trip.
     */
    protected MiddlewareInfo(Parcel in) {
        ver = in.readString();
        expireTime = in.readLong();
        deviceSerial = in.readString();
        probation = in.readByte() != 0;
        modelVersion = in.readString();
        activationCode = in.readString();
        json = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any new field must be written here and read in the Parcel constructor at the same
        // position.
        dest.writeString(ver);
        dest.writeLong(expireTime);
        dest.writeString(deviceSerial);
        dest.writeByte((byte) (probation ? 1 : 0));
        dest.writeString(modelVersion);
        dest.writeString(activationCode);
        dest.writeString(json);
    }


    @Override
    public int describeContents() {
        return 0;
    }


    public static final Creator<MiddlewareInfo> CREATOR = new Creator<MiddlewareInfo>() {
        @Override
        public MiddlewareInfo createFromParcel(Parcel in) {
            return new MiddlewareInfo(in);
        }

        @Override
        public MiddlewareInfo[] newArray(int size) {
            return new MiddlewareInfo[size];
        }
    };

    public MiddlewareInfo() {
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    //true表示已激活.false表示未激活
    public boolean isActivator() {
        // expireTime is compared with System.currentTimeMillis(), so it must be epoch
        // milliseconds: an unset value of 0 gives false, and a time one hour ahead gives true
        // until that hour passes.
        return expireTime > System.currentTimeMillis();
    }

    public boolean isProbation() {
        return probation;
    }

    public void setProbation(boolean probation) {
        this.probation = probation;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
