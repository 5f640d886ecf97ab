/*
 * Describes one payment option with an id, name, description, logo URL, code, timestamps as
 * strings, a redirect URL and a credit-card flag, and moves it through an Android Parcel. Only the
 * code, logo URL and name have getters.
 */
package com.velnevio.ringmd.datamodel.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

public class PaymentOptionInfo implements Parcelable {
    private long id;
    private String name;
    private String description;
    private String logo_url;
    private String code;
    private String created_at;
    private String updated_at;
    private boolean credit_card; 
    private String redirect_url;

    /**
     * Reads in the exact order writeToParcel writes, which is not the declaration order: the
     * timestamps come before the code, and the flag byte comes last.
     */
    protected PaymentOptionInfo(Parcel in) {
        id = in.readLong();
        name = in.readString();
        description = in.readString();
        logo_url = in.readString();
        created_at = in.readString();
        updated_at = in.readString();
        code = in.readString();
        redirect_url = in.readString();
        credit_card = in.readByte() != 0L;
    }

    public String getCode() {
        return code;
    }

    public String getLogoUrl() {
        return logo_url;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(logo_url);
        dest.writeString(created_at);
        dest.writeString(updated_at);
        dest.writeString(code);
        dest.writeString(redirect_url);
        // The boolean travels as one byte, 1 or 0, and the constructor treats any non-zero byte as
        // true.
        dest.writeByte((byte) (credit_card ? 1 : 0));
    }

    public static final Creator<PaymentOptionInfo> CREATOR = new Creator<PaymentOptionInfo>() {
        @Override
        public PaymentOptionInfo createFromParcel(Parcel in) {
            return new PaymentOptionInfo(in);
        }

        @Override
        public PaymentOptionInfo[] newArray(int size) {
            return new PaymentOptionInfo[size];
        }
    };
}
