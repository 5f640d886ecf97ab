/*
 * A PaymentMethod holding an array of PaymentOptionInfo choices, parceled as the inherited label
 * followed by the typed array.
 */
package com.velnevio.ringmd.datamodel.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

public class OtherOptionsMethod extends PaymentMethod implements Parcelable {

    private PaymentOptionInfo[] data;

    public PaymentOptionInfo[] getOtherOptions() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        // Passes 0 rather than the incoming flags, so each option is written with no parcelable
        // flags.
        dest.writeTypedArray(data, 0);
    }

    /**
     * Reads the label and then the array, in the order they were written; each element is rebuilt
     * through PaymentOptionInfo.CREATOR.
     */
    protected OtherOptionsMethod(Parcel in) {
        label = in.readString();
        data = in.createTypedArray(PaymentOptionInfo.CREATOR);
    }

    public static final Creator<OtherOptionsMethod> CREATOR = new Creator<OtherOptionsMethod>() {
        @Override
        public OtherOptionsMethod createFromParcel(Parcel in) {
            return new OtherOptionsMethod(in);
        }

        @Override
        public OtherOptionsMethod[] newArray(int size) {
            return new OtherOptionsMethod[size];
        }
    };
}
