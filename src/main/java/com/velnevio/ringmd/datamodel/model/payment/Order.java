/*
 * Represents an order with its state, display totals, line items, an account balance and two
 * arrays of nested orders, and moves all of it through an Android Parcel. The Parcel constructor
 * and writeToParcel must list the fields in the same order, because the Parcel carries no field
 * names.
 */
package com.velnevio.ringmd.datamodel.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

public class Order implements Parcelable {

    /**
     * Compared case-insensitively in isPaid, so "PAID" or "Paid" also count as paid.
     */
    public static final String STATE_PAID = "paid";
    private long id;
    private String aasm_state; // See const above
    private String label;
    private OrderLine[] line_items;

    private String description;
    private String display_total;
    private String display_sub_total;
    private String ref_number;
    private AccountBalance account_balance;
    private Order[] credit_card;
    private Order[] other_options;

    /**
     * Reads fields in exactly the order writeToParcel writes them; a mismatch would shift every
     * later value into the wrong field.
     */
    protected Order(Parcel in) {
        id = in.readLong();
        aasm_state = in.readString();
        ref_number = in.readString();
        display_total = in.readString();
        display_sub_total = in.readString();
        label = in.readString();
        description = in.readString();
        this.line_items = in.createTypedArray(OrderLine.CREATOR);
        this.account_balance = in.readParcelable(AccountBalance.class.getClassLoader());
        // Nested orders are rebuilt with this same CREATOR, so each element is a full Order with
        // its own nested arrays.
        this.credit_card = in.createTypedArray(Order.CREATOR);
        this.other_options = in.createTypedArray(Order.CREATOR);
    }

    public String getState() {
        return aasm_state;
    }

    public boolean isPaid() {
        // Calling equalsIgnoreCase on the constant rather than on the state means a null state
        // yields false instead of throwing.
        return STATE_PAID.equalsIgnoreCase(getState());
    }

    public boolean hasNoOrder() {
        // True only when both arrays are null; an empty array still counts as present, so an order
        // with two zero-length arrays returns false.
        return credit_card == null && other_options == null;
    }

    public String getLabel() {
        return label;
    }

    public OrderLine[] getOrderLines() {
        return line_items;
    }

    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplaySubTotal() {
        return display_sub_total;
    }

    public String getDisplayTotal() {
        return display_total;
    }

    public AccountBalance getAccountBalance() {
        return account_balance;
    }

    public Order[] getCreditCardOrders() {
        return credit_card;
    }

    public Order[] getOtherOptionsOrders() {
        return other_options;
    }

    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(id);
        parcel.writeString(aasm_state);
        parcel.writeString(ref_number);
        parcel.writeString(display_total);
        parcel.writeString(display_sub_total);
        parcel.writeString(label);
        parcel.writeString(description);
        parcel.writeTypedArray(line_items, flags);
        parcel.writeParcelable(account_balance, flags);
        // A null array is written as a length of -1, which createTypedArray reads back as null, so
        // hasNoOrder gives the same answer after parceling.
        parcel.writeTypedArray(credit_card, flags);
        parcel.writeTypedArray(other_options, flags);
    }
}
