/*
 * Holds one line of an order (a name, display price, description, currency and adjustment flag)
 * and carries it through an Android Parcel. writeToParcel and the protected Parcel constructor
 * handle the five fields in the same order, with the boolean packed into one byte.
 */
package com.velnevio.ringmd.datamodel.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderLine implements Parcelable {
    private String name;
    private String display_price;
    private String description;
    private String currency;
    private boolean adjustment; 

    /**
     * Sets only the name and price. The description stays null until setDescription is called, the
     * currency stays null, and the adjustment flag stays false.
     */
    public OrderLine(String name, String displayPrice) {
        this.name = name;
        this.display_price = displayPrice;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayPrice() {
        return display_price;
    }

    public String getName() {
        return name;
    }

    public boolean isAdjustment() {
        return adjustment;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeString(display_price);
        parcel.writeString(description);
        parcel.writeString(currency);
        // Written as 1 or 0; the constructor reads any non-zero byte back as true.
        parcel.writeByte((byte) (adjustment ? 1 : 0));
    }

    public static final Parcelable.Creator<OrderLine> CREATOR = new Parcelable.Creator<OrderLine>() {
        public OrderLine createFromParcel(Parcel in) {
            return new OrderLine(in);
        }

        public OrderLine[] newArray(int size) {
            return new OrderLine[size];
        }
    };

    /**
     * Must read in the order writeToParcel writes: name, price, description, currency, then the
     * flag byte.
     */
    protected OrderLine(Parcel in) {
        name = in.readString();
        display_price = in.readString();
        description = in.readString();
        currency = in.readString();
        adjustment = in.readByte() != 0L;
    }
}
