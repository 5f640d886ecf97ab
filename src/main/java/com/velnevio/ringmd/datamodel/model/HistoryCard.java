/*
 * Describes a saved payment card (number string, holder name, expiry, variant and reference
 * strings) that is parceled field by field and mapped to a brand icon. The parcel constructor
 * reads fields in the same order writeToParcel writes them, so the two must always change
 * together.
 */
package com.velnevio.ringmd.datamodel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnevio.ringmd.evideodoc.R;

public class HistoryCard implements Parcelable {

    private long id;

    private String card_number;

    private String payment_method_variant;

    /**
     * Variant string that decides the icon returned by getCardIconId.
     */
    private String variant;

    private String recurring_detail_reference;

    private String first_psp_reference;

    private String contract_types;

    private String card_holder_name;

    private int card_expiry_month;

    private int card_expiry_year;

    @Override
    public int describeContents() {

        return 0;
    }

    public int getCardExpiryMonth() {

        return card_expiry_month;
    }

    public int getCardExpiryYear() {

        return card_expiry_year;
    }

    public String getCardHolderName() {

        return card_holder_name;
    }

    /**
     * @return the small size icon of credit card.
     */
    public int getCardIconId() {

        // Matching ignores case: "MC" or "MasterCard" gives the master icon, "VISA" the visa icon,
        // "amex" or "AmericanExpress" the amex icon. An unknown or null variant returns 0, which
        // is never a valid Android resource id, so callers must check for it before using the
        // result as a drawable.
        if ("mastercard".equalsIgnoreCase(variant) || "mc".equalsIgnoreCase(variant)) {
            return R.drawable.icon_payment_master;
        } else if ("visa".equalsIgnoreCase(variant)) {
            return R.drawable.icon_payment_visa;
        } else if ("amex".equalsIgnoreCase(variant) || "americanexpress".equalsIgnoreCase(variant)) {
            return R.drawable.icon_payment_amex;
        } else {
            return 0;
        }
    }

    public String getCardNumber() {

        return card_number;
    }

    public long getId() {

        return id;
    }

    public String getRecurringDetailReference() {

        return recurring_detail_reference;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Order is the long id, seven strings, then expiry month and year as ints; the private
        // constructor below reads them back identically.
        dest.writeLong(id);
        dest.writeString(card_number);
        dest.writeString(payment_method_variant);
        dest.writeString(variant);
        dest.writeString(recurring_detail_reference);
        dest.writeString(first_psp_reference);
        dest.writeString(contract_types);
        dest.writeString(card_holder_name);
        dest.writeInt(card_expiry_month);
        dest.writeInt(card_expiry_year);
    }

    /**
     * Private, so within this class only CREATOR builds instances through it.
     */
    private HistoryCard(Parcel in) {

        id = in.readLong();
        card_number = in.readString();
        payment_method_variant = in.readString();
        variant = in.readString();
        recurring_detail_reference = in.readString();
        first_psp_reference = in.readString();
        contract_types = in.readString();
        card_holder_name = in.readString();
        card_expiry_month = in.readInt();
        card_expiry_year = in.readInt();
    }

    public static final Creator<HistoryCard> CREATOR = new Creator<HistoryCard>() {

        @Override
        public HistoryCard createFromParcel(Parcel in) {

            return new HistoryCard(in);
        }

        @Override
        public HistoryCard[] newArray(int size) {

            return new HistoryCard[size];
        }
    };
}
