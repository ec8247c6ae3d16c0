/*
 * Immutable Parcelable record of a store's name, contact person and contact phone, set once
 * through the constructor or rebuilt from a Parcel. There are no setters, so changing any value
 * means creating a new instance.
 */
package com.welrarex.middlewareInterface.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class StoreInfo implements Parcelable {

    private final String storeName;
    private final String contactPerson;
    private final String contactTel;

    public StoreInfo(String storeName, String contactPerson, String contactTel) {
        this.storeName = storeName;
        this.contactPerson = contactPerson;
        this.contactTel = contactTel;
    }

    /**
     * Reads the three strings in the order writeToParcel writes them; assigning the final fields
     * is allowed because this is a constructor.
     */
    protected StoreInfo(Parcel in) {
        storeName = in.readString();
        contactPerson = in.readString();
        contactTel = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(storeName);
        dest.writeString(contactPerson);
        dest.writeString(contactTel);
    }

    public static final Creator<StoreInfo> CREATOR = new Creator<StoreInfo>() {
        @Override
        public StoreInfo createFromParcel(Parcel in) {
            return new StoreInfo(in);
        }

        @Override
        public StoreInfo[] newArray(int size) {
            return new StoreInfo[size];
        }
    };

    public String getStoreName() {
        return storeName;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public String getContactTel() {
        return contactTel;
    }
}
